/*
 * Immutable value pairing an exam resource's title and details with a URL string.
 */
package com.zensanex.dailyprogress.model

data class ExamResource(
    val title: String,
    val details: String,
    val url: String
)
