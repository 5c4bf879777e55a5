/*
 * Holds summed calories and protein, the count of logged meals, and a flag for unknown values.
 */
package com.zensanex.dailyprogress.model

data class NutritionTotal(
    val calories: Double,
    val protein: Double,
    val loggedMeals: Int,
    val hasUnknownValues: Boolean
)
