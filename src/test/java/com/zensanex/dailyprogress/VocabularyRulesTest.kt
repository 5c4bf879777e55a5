/*
 * Tests the vocabulary rules at four levels: the recall policy on plain WordProgress values,
 * catalog parsing and validation, the store's due order, stars and grade log on the app's real
 * database, and the v2-to-v3 schema upgrade on an in-memory database. Days are integer epoch days
 * throughout. The store test and its raw SQL read share one database, because both build
 * AppDatabase from the same application context. The upgrade test builds the v2 tables itself,
 * fills them with rows, and then checks every moved day value.
 */
package com.zensanex.dailyprogress

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.zensanex.dailyprogress.data.AppDatabase
import com.zensanex.dailyprogress.vocabulary.VocabularyCatalog
import com.zensanex.dailyprogress.vocabulary.VocabularyPolicy
import com.zensanex.dailyprogress.vocabulary.VocabularySchema
import com.zensanex.dailyprogress.vocabulary.VocabularyStore
import com.zensanex.dailyprogress.vocabulary.WordGrade
import com.zensanex.dailyprogress.vocabulary.WordProgress
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VocabularyRulesTest {
    /**
     * Robolectric's application context; every AppDatabase built from it in this class opens the
     * same database.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun policyStagesDueDaysAndOneRecallADay() {
        // Stage 1, first seen on day 100, last seen on day 102, recalled once, and due on day 103.
        val learned = WordProgress("w", firstDay = 100, dueDay = 103, stage = 1, lastDay = 102, recallDays = 1, grade = "GOOD")
        // A GOOD answer on the due day with the answer hidden raises the stage to 2 and counts a
        // second recall; the new due day is firstDay plus 7, so 100 + 7 = 107.
        val recalled = VocabularyPolicy.evaluate(learned, WordGrade.GOOD, 103, answerShown = false)
        // Stage 2 is due 7 days after the first day.
        assertEquals(learned.copy(stage = 2, dueDay = 107, lastDay = 103, recallDays = 2, lastRecallDay = 103), recalled)
        // A second GOOD on the same day 103 changes neither the stage nor the recall count: only
        // one recall counts per day.
        val again = VocabularyPolicy.evaluate(recalled, WordGrade.GOOD, 103, answerShown = false)
        assertEquals(2 to 2, again.stage to again.recallDays)
        // Showing the answer blocks the promotion: the stage stays at 1, the recall count stays at
        // 1, and the word is due the next day, 104.
        val shown = VocabularyPolicy.evaluate(learned, WordGrade.GOOD, 103, answerShown = true)
        assertEquals(listOf(1, 104, 1), listOf(shown.stage, shown.dueDay, shown.recallDays))
        // FUZZY drops the stage to 0 and makes the word due the next day, 104.
        val fuzzy = VocabularyPolicy.evaluate(learned, WordGrade.FUZZY, 103, answerShown = false)
        assertEquals(0 to 104, fuzzy.stage to fuzzy.dueDay)
        // FORGOT on day 104 drops stage 2 to 0 and leaves the word due that same day, 104.
        val forgot = VocabularyPolicy.evaluate(recalled, WordGrade.FORGOT, 104, answerShown = false)
        assertEquals(listOf(0, 104), listOf(forgot.stage, forgot.dueDay))
        // A new word's first recall counts but does not raise its stage.
        val first = VocabularyPolicy.evaluate(WordProgress("n", 100, 100), WordGrade.GOOD, 100, answerShown = false)
        // The new word stays at stage 0 with one recall and is due on day 101.
        assertEquals(listOf(0, 1, 101), listOf(first.stage, first.recallDays, first.dueDay))
        // Day 99 comes before both firstDay 100 and lastDay 102, and it is rejected.
        assertThrows(IllegalArgumentException::class.java) { VocabularyPolicy.evaluate(learned, WordGrade.GOOD, 99, false) }
    }

    /**
     * The defaults build a valid two-word catalog. In A plan a day., offsets 2 to 6 cover plan and
     * offsets 9 to 12 cover day. Each parameter breaks one rule: the form plat no longer matches
     * the marked text, ipaKey w3 leaves w1 without IPA, and secondId w1 gives two words the same
     * id, after which the mark and the IPA entry for w2 name no word.
     */
    private fun catalog(form: String = "plan", ipaKey: String = "w1", secondId: String = "w2") = VocabularyCatalog.parse(
        """{"version":1,"words":[
          {"id":"w1","word":"plan","definition":"计划","page":1,"band":"b","sentenceIds":["s1"],"primarySentenceId":"s1"},
          {"id":"$secondId","word":"day","definition":"天","page":2,"band":"b","sentenceIds":["s1"],"primarySentenceId":"s1"}],
          "sentences":[{"id":"s1","english":"A plan a day.","translation":"一天一个计划。","scene":"s","source":"自编","attribution":"自编",
            "marks":[{"start":2,"end":6,"wordId":"w1","form":"$form"},{"start":9,"end":12,"wordId":"w2","form":"day"}]}]}""",
        """{"$ipaKey":["/plæn/"],"w2":["/deɪ/"]}""",
    )

    @Test
    fun catalogRejectsBrokenRules() {
        assertEquals(2, catalog().words.size)
        assertThrows(IllegalArgumentException::class.java) { catalog(form = "plat") }
        val missing = assertThrows(IllegalArgumentException::class.java) { catalog(ipaKey = "w3") }
        // The error message is checked word for word, and it names the entry that lacks IPA.
        assertEquals("词条 w1 缺少音标", missing.message)
        assertThrows(IllegalArgumentException::class.java) { catalog(secondId = "w1") }
        // The bundled catalogs pass.
        assertTrue(VocabularyStore(context, AppDatabase(context)).catalog.words.size > 20)
    }

    @Test
    fun storeOrdersDueWordsTogglesStarsAndLogsGrades() {
        val store = VocabularyStore(context, AppDatabase(context))
        val today = LocalDate.now().toEpochDay().toInt()
        // w4 is due tomorrow. w2 is due today, while w1 and w3 were due two days ago.
        val words = mapOf(
            "w3" to WordProgress("w3", today - 5, today - 2, grade = "GOOD"),
            "w2" to WordProgress("w2", today - 5, today, grade = "FORGOT"),
            "w1" to WordProgress("w1", today - 5, today - 2, grade = "FUZZY"),
            "w4" to WordProgress("w4", today - 5, today + 1, grade = "GOOD"),
        )
        // w4 is left out because it is not yet due. FORGOT comes before FUZZY and FUZZY before
        // GOOD, even though w2 is due later than w1 and w3. w5 has no progress entry and appears
        // only in the second map, and it comes last.
        assertEquals(listOf("w2", "w1", "w3", "w5"), store.dueWords(words, mapOf("w5" to 1L, "w3" to 2L)))

        store.star("s001")
        assertEquals(setOf("s001"), store.stars())
        // Starring the same sentence id a second time removes it.
        store.star("s001")
        assertEquals(emptySet<String>(), store.stars())

        // answer_shown is stored as the integer 1.
        store.grade("w001", WordGrade.FUZZY, answerShown = true)
        // An id that is not in the catalog throws; the single logged row checked below shows that
        // this call wrote nothing.
        assertThrows(IllegalArgumentException::class.java) { store.grade("nope", WordGrade.GOOD, false) }
        // The log is read through a fresh AppDatabase on the same context, so this reads the rows
        // the store wrote.
        val events = AppDatabase(context).readableDatabase.rawQuery("SELECT word_id, grade, answer_shown FROM vocab_event", null)
            .use { c -> buildList { while (c.moveToNext()) add(listOf(c.getString(0), c.getString(1), c.getInt(2))) } }
        assertEquals(listOf(listOf("w001", "FUZZY", 1)), events)
        assertEquals("FUZZY", store.words().getValue("w001").grade)
    }

    @Test
    fun upgradeRebasesDaysAndKeepsNever() {
        // Passing null opens a database that lives only in memory, so this test leaves no file
        // behind.
        val db = SQLiteDatabase.create(null)
        VocabularySchema.createV2(db)
        db.execSQL("UPDATE vocab_config SET day=10")
        db.execSQL("INSERT INTO vocab_word(word_id, first_day, due_day, last_day, last_recall_day) VALUES('a', 5, 12, -1, 9)")
        db.execSQL("INSERT INTO vocab_day(day, word_ids, quota) VALUES(10, 'a', 15)")
        db.execSQL("INSERT INTO vocab_event(word_id, day, grade, answer_shown, created_at) VALUES('a', 9, 'GOOD', 0, 0)")
        // The upgrade target is epoch day 1000 and the stored config day is 10, so each stored day
        // shifts by 990.
        VocabularySchema.upgradeV2ToV3(db, LocalDate.ofEpochDay(1000))
        val row = db.rawQuery("SELECT first_day, due_day, last_day, last_recall_day FROM vocab_word", null)
            .use { it.moveToFirst(); List(4) { i -> it.getInt(i) } }
        // first_day 5 becomes 995, due_day 12 becomes 1002 and last_recall_day 9 becomes 999;
        // last_day -1 stays -1 because it marks a word never seen.
        assertEquals(listOf(995, 1002, -1, 999), row)
        // The day plans and the event log move with the words, so day 10 stays today's plan.
        val days = db.rawQuery("SELECT (SELECT day FROM vocab_day), (SELECT day FROM vocab_event)", null).use { it.moveToFirst(); List(2) { i -> it.getInt(i) } }
        assertEquals(listOf(1000, 999), days)
        // This insert only succeeds if the upgrade created vocab_study_count; otherwise it throws
        // and the test fails.
        db.execSQL("INSERT INTO vocab_study_count(word_id) VALUES('a')")
    }
}
