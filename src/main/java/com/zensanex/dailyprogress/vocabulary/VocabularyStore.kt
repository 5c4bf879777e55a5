/*
 * Stores vocabulary study state in SQLite: per-word study counts, review progress rows, a review
 * event log and starred sentence ids, and keeps a resume sentence id in shared preferences. The
 * catalog is parsed lazily from two asset JSON files, and recordStudy and grade reject word ids it
 * does not contain. grade reads the current progress row, passes it to VocabularyPolicy.evaluate,
 * and writes the new row and an event in one transaction. The words() and studyCounts() snapshots
 * feed dueWords and summary, which do no further queries when they are given those maps.
 */
package com.zensanex.dailyprogress.vocabulary

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.zensanex.dailyprogress.data.AppDatabase
import java.time.LocalDate

class VocabularyStore(context: Context, private val database: AppDatabase) {
    private val app = context.applicationContext
    private val preferences = app.getSharedPreferences("vocabulary_study", Context.MODE_PRIVATE)
    /**
     * Both assets are read and parsed only on first access, so the first recordStudy or grade call
     * pays that cost.
     */
    val catalog: VocabularyCatalog by lazy {
        VocabularyCatalog.parse(
            app.assets.open("data/vocabulary_catalog.json").bufferedReader().use { it.readText() },
            app.assets.open("data/vocabulary_ipa.json").bufferedReader().use { it.readText() }
        )
    }

    /**
     * The getter returns null until a value is stored; apply writes the change in the background.
     */
    var resumeSentenceId: String?
        get() = preferences.getString("resume_sentence", null)
        set(value) = preferences.edit().putString("resume_sentence", value).apply()

    fun recordStudy(wordId: String) {
        require(wordId in catalog.wordMap)
        with(db) {
            beginTransaction()
            try {
                // INSERT OR IGNORE makes sure a row exists so the UPDATE always has a row to
                // increment, starting from the column's default; the transaction keeps both steps
                // together.
                execSQL("INSERT OR IGNORE INTO vocab_study_count(word_id) VALUES(?)", arrayOf(wordId))
                execSQL("UPDATE vocab_study_count SET study_count=study_count+1 WHERE word_id=?", arrayOf(wordId))
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    fun studyCounts(): Map<String, Long> =
        db.rawQuery("SELECT word_id,study_count FROM vocab_study_count", null).use { cursor ->
            buildMap { while (cursor.moveToNext()) put(cursor.getString(0), cursor.getLong(1)) }
        }

    /**
     * The order must match the indexes in toWordProgress, and grade writes every one of these
     * columns.
     */
    private val wordColumns = arrayOf("word_id", "first_day", "due_day", "stage", "last_day", "recall_days", "grade", "last_recall_day")
    private fun Cursor.toWordProgress() = WordProgress(
        wordId = getString(0),
        firstDay = getInt(1),
        dueDay = getInt(2),
        stage = getInt(3),
        lastDay = getInt(4),
        recallDays = getInt(5),
        grade = getString(6),
        lastRecallDay = getInt(7)
    )

    fun words(): Map<String, WordProgress> =
        db.query("vocab_word", wordColumns, null, null, null, null, null).use { cursor ->
            buildMap { while (cursor.moveToNext()) cursor.toWordProgress().also { put(it.wordId, it) } }
        }

    fun grade(id: String, grade: WordGrade, answerShown: Boolean) {
        require(id in catalog.wordMap)
        with(db) {
            beginTransaction()
            try {
                // Days are epoch days stored as Int, the same unit as due_day and last_day.
                val today = LocalDate.now().toEpochDay().toInt()
                val old = query("vocab_word", wordColumns, "word_id=?", arrayOf(id), null, null, null).use {
                    // A word never graded starts with firstDay and dueDay both set to today.
                    if (it.moveToFirst()) it.toWordProgress() else WordProgress(id, today, today)
                }
                // This keeps the day from going backwards, e.g. today 19000 with lastDay 19005
                // gives 19005.
                val day = maxOf(today, old.firstDay, old.lastDay)
                val next = VocabularyPolicy.evaluate(old, grade, day, answerShown)
                // The row is replaced whole, so each column must be put again here.
                check(replaceOrThrow("vocab_word", null, ContentValues().apply {
                    put("word_id", id); put("first_day", next.firstDay); put("due_day", next.dueDay); put("stage", next.stage)
                    put("last_day", next.lastDay); put("recall_days", next.recallDays); put("grade", next.grade); put("last_recall_day", next.lastRecallDay)
                }) != -1L)
                insertOrThrow("vocab_event", null, ContentValues().apply { put("word_id", id); put("day", day); put("grade", grade.name); put("answer_shown", if (answerShown) 1 else 0); put("created_at", System.currentTimeMillis()) })
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    // Learned words that are due (forgotten ones first, then by due day and id), followed by studied words not yet learned.
    fun dueWords(words: Map<String, WordProgress>, studyCounts: Map<String, Long>, today: LocalDate = LocalDate.now()): List<String> {
        val day = today.toEpochDay()
        // false sorts before true, so FORGOT words come first. Due 5 FORGOT and due 3 GOOD give
        // the order FORGOT, GOOD. The appended list holds only words that are not learned, so no
        // id appears twice.
        return words.values.filter { it.learned && it.dueDay <= day }.sortedWith(compareBy<WordProgress>({
            it.grade != "FORGOT"
        }, { it.dueDay }, { it.wordId })).map { it.wordId } +
                studyCounts.keys.filter { words[it]?.learned != true }.sorted()
    }

    /**
     * Defaults are evaluated left to right, so due uses the words and studyCounts passed in. A
     * catalog word counts as learned if it is learned or has been studied at all.
     */
    fun summary(words: Map<String, WordProgress> = words(), studyCounts: Map<String, Long> = studyCounts(), due: Int = dueWords(words, studyCounts).size) =
        VocabularySummary(catalog.words.size, catalog.words.count { words[it.id]?.learned == true || it.id in studyCounts }, studyCounts.values.sum(), words.values.count { it.stable }, due)

    fun star(id: String) {
        // Toggles the star: this reads every star, then deletes the id if present or inserts it
        // otherwise.
        if (id in stars()) db.delete("vocab_star", "sentence_id=?", arrayOf(id))
        else db.insertOrThrow("vocab_star", null, ContentValues().apply { put("sentence_id", id) })
    }

    fun stars(): Set<String> = db.rawQuery("SELECT sentence_id FROM vocab_star", null).use { cursor -> buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) } }

    /**
     * Each access asks AppDatabase for its writable database.
     */
    private val db: SQLiteDatabase get() = database.writableDatabase
}
