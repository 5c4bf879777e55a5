/*
 * Immutable word entry that refers to sentences only by string ids, with the primary id held in
 * its own field.
 */
package com.zensanex.dailyprogress.vocabulary

data class VocabWord(
    val id: String,
    val word: String,
    val definition: String,
    val page: Int,
    val band: String,
    val sentenceIds: List<String>,
    val primarySentenceId: String,
    val americanIpa: List<String>
)
