/*
 * Holds three free-text study notes; each defaults to an empty string, so a note can be built with
 * no arguments.
 */
package com.zensanex.dailyprogress.model

data class StudyNote(
    val phrases: String = "",
    val error: String = "",
    val nextStart: String = "",
)
