/*
 * Immutable record of one exam study day, holding its ordered list of ExamBlock entries.
 */
package com.zensanex.dailyprogress.model

data class ExamDay(
    val id: String,
    val referenceDate: String,
    val phase: String,
    val title: String,
    val blocks: List<ExamBlock>
)
