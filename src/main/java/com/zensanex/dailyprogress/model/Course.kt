/*
 * Holds one course's id, two titles, category, level, source URL and asset slot names as an
 * immutable value.
 */
package com.zensanex.dailyprogress.model

data class Course(
    val id: String,
    val title: String,
    val titleZh: String,
    val category: String,
    val level: String,
    val sourceUrl: String,
    val assetSlots: List<String>
)
