/*
 * Names one study segment by id and title, and gives its length in minutes.
 */
package com.zensanex.dailyprogress.model

data class StudySegment(
    val id: String,
    val title: String,
    val minutes: Int,
)
