/*
 * Immutable meal entry with type and time text plus numeric calorie and protein values.
 */
package com.zensanex.dailyprogress.model

data class Meal(
    val id: String,
    val type: String,
    val time: String,
    val title: String,
    val details: String,
    val calories: Double,
    val protein: Double
)
