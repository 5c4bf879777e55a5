/*
 * Groups the meals for one weekday, keeping the weekday both as a number and as a name.
 */
package com.zensanex.dailyprogress.model

data class DayMeals(
    val isoWeekday: Int,
    val weekday: String,
    val meals: List<Meal>
)
