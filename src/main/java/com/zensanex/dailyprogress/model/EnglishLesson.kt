/*
 * Describes one lesson by its week and plan day, listing its course ids and study segments.
 */
package com.zensanex.dailyprogress.model

data class EnglishLesson(
    val id: String,
    val week: Int,
    val planDay: Int,
    val courseIds: List<String>,
    val segments: List<StudySegment>
)
