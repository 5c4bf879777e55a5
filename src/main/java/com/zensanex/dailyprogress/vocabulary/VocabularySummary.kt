/*
 * Holds the counts summary returns: catalog total, learned, study sum, stable and due.
 */
package com.zensanex.dailyprogress.vocabulary

data class VocabularySummary(val total: Int, val learned: Int, val studyCount: Long, val stable: Int, val due: Int)
