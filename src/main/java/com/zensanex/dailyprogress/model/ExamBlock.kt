/*
 * Describes one exam block by id, title, length in minutes and free-text details.
 */
package com.zensanex.dailyprogress.model

data class ExamBlock(
    val id: String,
    val title: String,
    val minutes: Int,
    val details: String
)
