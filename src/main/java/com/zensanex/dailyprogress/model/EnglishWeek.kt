/*
 * Holds one week's theme, grammar point, speaking task and writing task, each as text.
 */
package com.zensanex.dailyprogress.model

data class EnglishWeek(
    val week: Int,
    val theme: String,
    val grammar: String,
    val speakingTask: String,
    val writingTask: String
)
