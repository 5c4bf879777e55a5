/*
 * Computes a word's next review state from a grade given on a study day. Forgetting resets the
 * stage, fuzzy drops one stage, and good advances the stage only on the day's first unaided recall
 * of an already learned word.
 */
package com.zensanex.dailyprogress.vocabulary

import kotlin.math.max

object VocabularyPolicy {
    val phases = listOf("旧词复习", "新词例句", "朗读与复述", "遮挡自测")
    fun evaluate(old: WordProgress, grade: WordGrade, day: Int, answerShown: Boolean): WordProgress {
        require(day >= old.firstDay)
        val firstRecall = grade == WordGrade.GOOD && !answerShown && old.lastRecallDay != day
        val recallDays = old.recallDays + if (firstRecall) 1 else 0
        val stage = when (grade) { WordGrade.FORGOT -> 0; WordGrade.FUZZY -> max(0, old.stage - 1); WordGrade.GOOD -> if (firstRecall && old.learned) minOf(5, old.stage + 1) else old.stage }
        // Review offsets in days from the first study day, indexed by stage
        val next = listOf(1,3,7,14,30,60)
        // With firstDay 10 and resulting stage 2, an unaided GOOD on day 12 is due on max(13, 17)
        // = 17.
        val due = when (grade) { WordGrade.FORGOT -> day; WordGrade.FUZZY -> day + 1; WordGrade.GOOD -> if (answerShown) day + 1 else max(day + 1, old.firstDay + next[stage.coerceIn(0,5)]) }
        return old.copy(dueDay = due, stage = stage, lastDay = day, recallDays = recallDays, grade = grade.name, lastRecallDay = if (firstRecall) day else old.lastRecallDay)
    }
}
