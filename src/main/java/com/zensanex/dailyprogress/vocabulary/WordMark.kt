/*
 * Holds start and end values together with a word id, its form and its meaning.
 */
package com.zensanex.dailyprogress.vocabulary

data class WordMark(val start: Int, val end: Int, val wordId: String, val form: String, val meaning: String)
