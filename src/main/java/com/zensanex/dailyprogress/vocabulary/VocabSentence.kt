/*
 * Immutable record pairing an English sentence with its translation and word marks; equality
 * compares every field.
 */
package com.zensanex.dailyprogress.vocabulary

data class VocabSentence(
    val id: String,
    val english: String,
    val translation: String,
    val scene: String,
    val source: String,
    val attribution: String,
    val marks: List<WordMark>
)
