/*
 * Immutable value holding a file's name, path and mime strings, compared by value.
 */
package com.zensanex.dailyprogress.data

data class LegacyStudyFile(
    val name: String,
    val path: String,
    val mime: String
)
