/*
 * Bundles workout templates keyed by string with a list of DayMeals entries.
 */
package com.zensanex.dailyprogress.model

data class FitnessCatalog(
    val workouts: Map<String, WorkoutTemplate>,
    val dayMeals: List<DayMeals>
)
