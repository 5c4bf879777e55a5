/*
 * Per-word review state; both flags are recomputed from the fields on every read.
 */
package com.zensanex.dailyprogress.vocabulary

data class WordProgress(
    val wordId: String,
    val firstDay: Int,
    val dueDay: Int,
    val stage: Int = 0,
    val lastDay: Int = -1,
    val recallDays: Int = 0,
    val grade: String = "NEW",
    val lastRecallDay: Int = -1,
) {
    /**
     * Requires stage 3+, two recall days and grade GOOD together.
     */
    val stable: Boolean get() = stage >= 3 && recallDays >= 2 && grade == "GOOD"
    val learned: Boolean get() = grade != "NEW"
}
