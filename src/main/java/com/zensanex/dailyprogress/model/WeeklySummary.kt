/*
 * Gathers a week's counts for English study, workouts, meals and weight. The weight average and
 * latest waist are nullable, so either can be absent rather than shown as zero.
 */
package com.zensanex.dailyprogress.model

data class WeeklySummary(
    val englishCompleted: Int,
    val englishMinutes: Int,
    val workoutsComplete: Int,
    val workoutsPartial: Int,
    val mealsLogged: Int,
    val weightAverage: Double?,
    val weightDays: Int,
    val latestWaist: Double?,
)
