/*
 * Gathers an overview text, resource lists for books, weeks, milestones and sources, and the list
 * of exam days.
 */
package com.zensanex.dailyprogress.model

data class ExamCatalog(
    val overview: String,
    val books: List<ExamResource>,
    val weeks: List<ExamResource>,
    val milestones: List<ExamResource>,
    val sources: List<ExamResource>,
    val days: List<ExamDay>
)
