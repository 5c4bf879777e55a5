/*
 * Immutable exercise definition with a formal set count and a minimum-to-maximum target range
 * measured in targetUnit.
 */
package com.zensanex.dailyprogress.model

data class Exercise(
    val id: String,
    val name: String,
    val prescription: String,
    val rest: String,
    val technique: String,
    val formalSets: Int,
    val targetMin: Int,
    val targetMax: Int,
    val targetUnit: String,
    val perSide: Boolean,
    val loadBasis: String
)
