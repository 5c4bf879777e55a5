/*
 * Defines three review grades, each with a display label, which grade() logs by name.
 */
package com.zensanex.dailyprogress.vocabulary

enum class WordGrade(val label: String) { FORGOT("忘了"), FUZZY("模糊"), GOOD("记住了") }
