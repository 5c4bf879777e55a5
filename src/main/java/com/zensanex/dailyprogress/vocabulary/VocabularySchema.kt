/*
 * Holds the SQL for the vocabulary tables and the steps that create them or move them from version
 * 2 to 3. createV2 runs the statement list in order. upgradeV2ToV3 adds the study count table and
 * shifts every stored day number by one offset.
 */
package com.zensanex.dailyprogress.vocabulary

import android.database.sqlite.SQLiteDatabase
import java.time.LocalDate

object VocabularySchema {
    val statements = listOf(
        "CREATE TABLE IF NOT EXISTS vocab_config (id INTEGER PRIMARY KEY CHECK(id=1), status TEXT NOT NULL DEFAULT 'READY', day INTEGER NOT NULL DEFAULT 0, quota INTEGER NOT NULL DEFAULT 15)",
        "INSERT OR IGNORE INTO vocab_config(id) VALUES(1)",
        "CREATE TABLE IF NOT EXISTS vocab_day (day INTEGER PRIMARY KEY, word_ids TEXT NOT NULL, quota INTEGER NOT NULL, finished INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS vocab_word (word_id TEXT PRIMARY KEY NOT NULL, first_day INTEGER NOT NULL, due_day INTEGER NOT NULL, stage INTEGER NOT NULL DEFAULT 0, last_day INTEGER NOT NULL DEFAULT -1, recall_days INTEGER NOT NULL DEFAULT 0, grade TEXT NOT NULL DEFAULT 'NEW', last_recall_day INTEGER NOT NULL DEFAULT -1)",
        "CREATE TABLE IF NOT EXISTS vocab_event (id INTEGER PRIMARY KEY AUTOINCREMENT, word_id TEXT NOT NULL, day INTEGER NOT NULL, grade TEXT NOT NULL, answer_shown INTEGER NOT NULL, created_at INTEGER NOT NULL)",
        "CREATE TABLE IF NOT EXISTS vocab_star (sentence_id TEXT PRIMARY KEY NOT NULL)",
        "CREATE INDEX IF NOT EXISTS vocab_due ON vocab_word(due_day)",
        "CREATE INDEX IF NOT EXISTS vocab_events_word ON vocab_event(word_id)"
    )
    fun createV2(db: SQLiteDatabase) { statements.forEach(db::execSQL) }
    fun createStudyCounts(db: SQLiteDatabase) {
        // There is no IF NOT EXISTS here, so the table must not already exist when this runs.
        db.execSQL("CREATE TABLE vocab_study_count (word_id TEXT PRIMARY KEY NOT NULL, study_count INTEGER NOT NULL DEFAULT 0)")
    }
    fun upgradeV2ToV3(db: SQLiteDatabase, today: LocalDate = LocalDate.now()) {
        createStudyCounts(db)
        // check throws IllegalStateException if the config row is missing, aborting before any day
        // number is shifted.
        val oldDay = db.rawQuery("SELECT day FROM vocab_config WHERE id=1", null).use { check(it.moveToFirst()); it.getLong(0) }
        // Rebase stored day numbers so the old current day maps to today's epoch day; -1 stays as "never"
        val delta = today.toEpochDay() - oldDay
        db.execSQL("""UPDATE vocab_word SET first_day=first_day+?, due_day=due_day+?,
               last_day=CASE WHEN last_day=-1 THEN -1 ELSE last_day+? END,
               last_recall_day=CASE WHEN last_recall_day=-1 THEN -1 ELSE last_recall_day+? END""", arrayOf(delta, delta, delta, delta))
        // Day plans and grade events are on the same scale, so they move by the same delta.
        db.execSQL("UPDATE vocab_day SET day=day+?", arrayOf(delta))
        db.execSQL("UPDATE vocab_event SET day=day+?", arrayOf(delta))
    }
}
