/*
 * Stores one person's daily progress in a single SQLite file. It covers tasks, study time, workout
 * sets, meals, body measurements, course materials, audio recordings and study notes, plus
 * vocabulary tables built by VocabularySchema. Most writes replace the row with the same primary
 * key, so saving again for a day overwrites it; measurements and recordings only ever append.
 * Every date is stored as LocalDate.toString() text in ISO form, which sorts like the date it
 * stands for, so week queries can use BETWEEN on plain strings. weeklySummary and the two legacy
 * readers join data across several tables into one result.
 */
package com.zensanex.dailyprogress.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zensanex.dailyprogress.model.NutritionTotal
import com.zensanex.dailyprogress.model.RecordingInfo
import com.zensanex.dailyprogress.model.StudyNote
import com.zensanex.dailyprogress.model.TaskState
import com.zensanex.dailyprogress.model.WeeklySummary
import com.zensanex.dailyprogress.model.WorkoutSetRecord
import com.zensanex.dailyprogress.vocabulary.VocabularySchema
import java.time.DayOfWeek
import java.time.LocalDate

/**
 * The name argument picks the database file, and version 3 decides whether onCreate or onUpgrade
 * runs when the helper is first opened.
 */
class AppDatabase(context: Context, name: String = "daily_progress.db") : SQLiteOpenHelper(context, name, null, 3) {
    override fun onCreate(db: SQLiteDatabase) {
        // onUpgrade only calls VocabularySchema, so an existing database keeps whatever layout it
        // already has for the tables created below.
        VocabularySchema.createV2(db); VocabularySchema.createStudyCounts(db)
        // One row per date and item. state holds a TaskState name, and readers turn it back with
        // enumValueOf.
        db.execSQL("""CREATE TABLE task_record(
                date TEXT NOT NULL,
                item_id TEXT NOT NULL,
                module TEXT NOT NULL,
                state TEXT NOT NULL,
                value INTEGER NOT NULL DEFAULT 0,
                note TEXT NOT NULL DEFAULT '',
                updated_at INTEGER NOT NULL,
                PRIMARY KEY(date, item_id)
            )""")
        // elapsed_seconds is the stored total for one segment on one day, not a running log of
        // sessions.
        db.execSQL("""CREATE TABLE study_segment(
                date TEXT NOT NULL,
                lesson_id TEXT NOT NULL,
                segment_id TEXT NOT NULL,
                elapsed_seconds INTEGER NOT NULL DEFAULT 0,
                state TEXT NOT NULL,
                updated_at INTEGER NOT NULL,
                PRIMARY KEY(date, lesson_id, segment_id)
            )""")
        // Every measurement column may be NULL, so one table can hold weighted sets, rep sets and
        // timed sets.
        db.execSQL("""CREATE TABLE workout_set(
                date TEXT NOT NULL,
                template_id TEXT NOT NULL,
                exercise_id TEXT NOT NULL,
                set_index INTEGER NOT NULL,
                weight_kg_each REAL,
                reps_left INTEGER,
                reps_right INTEGER,
                seconds_left INTEGER,
                seconds_right INTEGER,
                rir INTEGER,
                note TEXT NOT NULL DEFAULT '',
                updated_at INTEGER NOT NULL,
                PRIMARY KEY(date, template_id, exercise_id, set_index)
            )""")
        // calories and protein may be NULL, and dailyMealTotals reports whether any counted row
        // lacks one of them.
        db.execSQL("""CREATE TABLE meal_log(
                date TEXT NOT NULL,
                meal_id TEXT NOT NULL,
                state TEXT NOT NULL,
                calories REAL,
                protein REAL,
                note TEXT NOT NULL DEFAULT '',
                updated_at INTEGER NOT NULL,
                PRIMARY KEY(date, meal_id)
            )""")
        // The key includes the recording time in milliseconds, so one day can hold several
        // readings, but two inserts in the same millisecond clash.
        db.execSQL("""CREATE TABLE measurement(
                date TEXT NOT NULL,
                recorded_at INTEGER NOT NULL,
                weight_kg REAL,
                waist_cm REAL,
                is_morning INTEGER NOT NULL DEFAULT 1,
                PRIMARY KEY(date, recorded_at)
            )""")
        // Each course slot holds at most one file, and binding the slot again replaces the row.
        db.execSQL("""CREATE TABLE material_binding(
                course_id TEXT NOT NULL,
                slot TEXT NOT NULL,
                display_name TEXT NOT NULL,
                mime_type TEXT NOT NULL,
                private_path TEXT NOT NULL,
                size_bytes INTEGER NOT NULL,
                updated_at INTEGER NOT NULL,
                PRIMARY KEY(course_id, slot)
            )""")
        // Recordings get their own id, so one lesson on one day can have any number of them.
        db.execSQL("""CREATE TABLE recording(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                date TEXT NOT NULL,
                lesson_id TEXT NOT NULL,
                file_path TEXT NOT NULL,
                duration_seconds INTEGER NOT NULL,
                created_at INTEGER NOT NULL
            )""")
        db.execSQL("""CREATE TABLE study_note(
                date TEXT NOT NULL,
                lesson_id TEXT NOT NULL,
                phrases TEXT NOT NULL DEFAULT '',
                error TEXT NOT NULL DEFAULT '',
                next_start TEXT NOT NULL DEFAULT '',
                updated_at INTEGER NOT NULL,
                PRIMARY KEY(date, lesson_id)
            )""")
    }

    /**
     * The steps add up. From version 1 both run, from version 2 only the v2-to-v3 step runs, and
     * from version 3 nothing runs.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) VocabularySchema.createV2(db)
        if (oldVersion < 3) VocabularySchema.upgradeV2ToV3(db)
    }

    /**
     * CONFLICT_REPLACE deletes the old row and inserts a new one, so note falls back to its
     * default of '' on every save.
     */
    fun setTaskState(date: LocalDate, itemId: String, module: String, state: TaskState, value: Int = 0) {
        val values = ContentValues().apply {
            put("date", date.toString()); put("item_id", itemId); put("module", module)
            put("state", state.name); put("value", value); put("updated_at", System.currentTimeMillis())
        }
        writableDatabase.insertWithOnConflict("task_record", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Returns null when no row exists. enumValueOf throws if the stored text is not a TaskState
     * name.
     */
    fun taskState(date: LocalDate, itemId: String): TaskState? = readableDatabase.query(
        "task_record", arrayOf("state"), "date=? AND item_id=?",
        arrayOf(date.toString(), itemId), null, null, null
    ).use { cursor ->
        if (!cursor.moveToFirst()) null
        else enumValueOf<TaskState>(cursor.getString(0))
    }

    /**
     * The seconds value overwrites the stored one, so callers pass the running total, not an
     * increment.
     */
    fun saveStudySegment(date: LocalDate, lessonId: String, segmentId: String, seconds: Int, state: TaskState) {
        val values = ContentValues().apply {
            put("date", date.toString()); put("lesson_id", lessonId); put("segment_id", segmentId)
            put("elapsed_seconds", seconds); put("state", state.name); put("updated_at", System.currentTimeMillis())
        }
        writableDatabase.insertWithOnConflict("study_segment", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Returns 0 when the segment has no row for that day.
     */
    fun studySeconds(date: LocalDate, lessonId: String, segmentId: String): Int = readableDatabase.query(
        "study_segment", arrayOf("elapsed_seconds"), "date=? AND lesson_id=? AND segment_id=?",
        arrayOf(date.toString(), lessonId, segmentId), null, null, null
    ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /**
     * Because the whole row is replaced, a field that is null in the record becomes NULL even if
     * an earlier save filled it.
     */
    fun saveWorkoutSet(record: WorkoutSetRecord) {
        val values = ContentValues().apply {
            put("date", record.date.toString()); put("template_id", record.templateId)
            put("exercise_id", record.exerciseId); put("set_index", record.setIndex)
            record.weightKgEach?.let { put("weight_kg_each", it) }
            record.repsLeft?.let { put("reps_left", it) }
            record.repsRight?.let { put("reps_right", it) }
            record.secondsLeft?.let { put("seconds_left", it) }
            record.secondsRight?.let { put("seconds_right", it) }
            record.rir?.let { put("rir", it) }; put("note", record.note)
            put("updated_at", System.currentTimeMillis())
        }
        writableDatabase.insertWithOnConflict("workout_set", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Unlike taskState, a missing row counts as PENDING instead of null.
     */
    fun studyState(date: LocalDate, lessonId: String, segmentId: String): TaskState = readableDatabase.query(
        "study_segment", arrayOf("state"), "date=? AND lesson_id=? AND segment_id=?",
        arrayOf(date.toString(), lessonId, segmentId), null, null, null
    ).use { if (it.moveToFirst()) enumValueOf(it.getString(0)) else TaskState.PENDING }

    /**
     * Sums exam study time for the Monday-to-Sunday week holding date. For example, a Sunday
     * reaches back six days to its Monday. The total is divided by 60 with truncation, so 119
     * seconds gives 1 minute.
     */
    fun examWeeklyMinutes(date: LocalDate, englishOnly: Boolean = false): Int {
        val monday = date.with(DayOfWeek.MONDAY)
        // The extra condition is a fixed literal. It narrows the lesson_id 'exam-' match to
        // segments whose id starts with 'exam-english'.
        val filter = if (englishOnly) " AND segment_id LIKE 'exam-english%'" else ""
        return readableDatabase.rawQuery(
            "SELECT COALESCE(SUM(elapsed_seconds),0) FROM study_segment WHERE date BETWEEN ? AND ? AND lesson_id LIKE 'exam-%'$filter",
            arrayOf(monday.toString(), monday.plusDays(6).toString())
        ).use { if (it.moveToFirst()) it.getInt(0) / 60 else 0 }
    }


    /**
     * A replaced row loses any earlier note, and a null calories or protein value is stored as
     * NULL.
     */
    fun saveMeal(date: LocalDate, mealId: String, state: TaskState, calories: Double?, protein: Double?) {
        val values = ContentValues().apply {
            put("date", date.toString()); put("meal_id", mealId); put("state", state.name)
            calories?.let { put("calories", it) }; protein?.let { put("protein", it) }
            put("updated_at", System.currentTimeMillis())
        }
        writableDatabase.insertWithOnConflict("meal_log", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }


    /**
     * Skipped meals are left out. SUM ignores NULLs, so a meal with 500 calories and no protein
     * adds 500 and 0, and the fourth column marks the total as incomplete. With no rows the result
     * is 0, 0, 0.
     */
    fun dailyMealTotals(date: LocalDate): NutritionTotal = readableDatabase.rawQuery(
        "SELECT COALESCE(SUM(calories),0), COALESCE(SUM(protein),0), COUNT(*), SUM(CASE WHEN calories IS NULL OR protein IS NULL THEN 1 ELSE 0 END) FROM meal_log WHERE date=? AND state<>?",
        arrayOf(date.toString(), "SKIPPED")
    ).use { c -> if (!c.moveToFirst()) NutritionTotal(0.0, 0.0, 0, false) else NutritionTotal(c.getDouble(0), c.getDouble(1), c.getInt(2), c.getInt(3) > 0) }


    /**
     * Returns null when the meal has no row for that day.
     */
    fun mealState(date: LocalDate, mealId: String): TaskState? = readableDatabase.query(
        "meal_log", arrayOf("state"), "date=? AND meal_id=?",
        arrayOf(date.toString(), mealId), null, null, null
    ).use { if (it.moveToFirst()) enumValueOf<TaskState>(it.getString(0)) else null }

    /**
     * Always appends a new reading stamped with the current time. is_morning is always set to 1,
     * whatever the time of day.
     */
    fun addMeasurement(date: LocalDate, weight: Double?, waist: Double?) {
        val values = ContentValues().apply {
            put("date", date.toString()); put("recorded_at", System.currentTimeMillis())
            weight?.let { put("weight_kg", it) }; waist?.let { put("waist_cm", it) }; put("is_morning", 1)
        }
        writableDatabase.insert("measurement", null, values)
    }

    /**
     * Replaces the metadata for this course slot. Nothing here reads or deletes a file at the
     * previous private_path.
     */
    fun bindMaterial(courseId: String, slot: String, name: String, mime: String, path: String, size: Long) {
        val values = ContentValues().apply {
            put("course_id", courseId); put("slot", slot); put("display_name", name)
            put("mime_type", mime); put("private_path", path); put("size_bytes", size)
            put("updated_at", System.currentTimeMillis())
        }
        writableDatabase.insertWithOnConflict("material_binding", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Returns the distinct slot names bound for the course, or an empty set when there are none.
     */
    fun materialSlots(courseId: String): Set<String> = readableDatabase.query(
        "material_binding", arrayOf("slot"), "course_id=?", arrayOf(courseId), null, null, null
    ).use { cursor -> buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) } }

    /**
     * Appends a row each time. The id comes from AUTOINCREMENT.
     */
    fun addRecording(date: LocalDate, lessonId: String, path: String, seconds: Int) {
        val values = ContentValues().apply {
            put("date", date.toString()); put("lesson_id", lessonId)
            put("file_path", path); put("duration_seconds", seconds); put("created_at", System.currentTimeMillis())
        }
        writableDatabase.insert("recording", null, values)
    }

    /**
     * Newest first. date and lessonId come from the arguments, not from the row.
     */
    fun recordings(date: LocalDate, lessonId: String): List<RecordingInfo> = readableDatabase.query(
        "recording", arrayOf("id", "file_path", "duration_seconds", "created_at"),
        "date=? AND lesson_id=?", arrayOf(date.toString(), lessonId), null, null, "created_at DESC"
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(RecordingInfo(cursor.getLong(0), date, lessonId, cursor.getString(1), cursor.getInt(2), cursor.getLong(3))) } }

    /**
     * A whole-row replace, so all three text fields are written together.
     */
    fun saveStudyNote(date: LocalDate, lessonId: String, note: StudyNote) {
        val values = ContentValues().apply {
            put("date", date.toString()); put("lesson_id", lessonId); put("phrases", note.phrases)
            put("error", note.error); put("next_start", note.nextStart); put("updated_at", System.currentTimeMillis())
        }
        writableDatabase.insertWithOnConflict("study_note", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * When no note exists, returns a default StudyNote.
     */
    fun studyNote(date: LocalDate, lessonId: String): StudyNote = readableDatabase.query(
        "study_note", arrayOf("phrases", "error", "next_start"), "date=? AND lesson_id=?",
        arrayOf(date.toString(), lessonId), null, null, null
    ).use { if (!it.moveToFirst()) StudyNote() else StudyNote(it.getString(0), it.getString(1), it.getString(2)) }

    /**
     * Builds the week's summary from separate queries over the same Monday-to-Sunday range. Counts
     * are grouped by module and state, and only english COMPLETE, workout COMPLETE and workout
     * PARTIAL are kept; other modules and states are ignored.
     */
    fun weeklySummary(today: LocalDate): WeeklySummary {
        val monday = today.with(DayOfWeek.MONDAY); val sunday = monday.plusDays(6)
        val range = arrayOf(monday.toString(), sunday.toString())
        var englishComplete = 0
        var workoutComplete = 0; var workoutPartial = 0
        readableDatabase.query("task_record", arrayOf("module", "state", "COUNT(*)"), "date BETWEEN ? AND ?", range, "module, state", null, null)
            .use { cursor -> while (cursor.moveToNext()) {
                val module = cursor.getString(0); val state = cursor.getString(1); val count = cursor.getInt(2)
                if (module == "english" && state == "COMPLETE") englishComplete += count
                if (module == "workout" && state == "COMPLETE") workoutComplete += count
                if (module == "workout" && state == "PARTIAL") workoutPartial += count
            } }
        // Counts every study segment not under 'exam-', which includes 'vocab-' lessons. Seconds
        // are truncated to minutes.
        val englishMinutes = readableDatabase.rawQuery("SELECT COALESCE(SUM(elapsed_seconds),0) FROM study_segment WHERE date BETWEEN ? AND ? AND lesson_id NOT LIKE 'exam-%'", range).use { if (it.moveToFirst()) it.getInt(0) / 60 else 0 }
        // Counts meal rows that are not SKIPPED, whatever their nutrition values.
        val meals = readableDatabase.rawQuery("SELECT COUNT(*) FROM meal_log WHERE date BETWEEN ? AND ? AND state<>?", arrayOf(range[0], range[1], "SKIPPED")).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        // First weight reading of each day in the week
        val weights = readableDatabase.rawQuery(
            """SELECT m.date, m.weight_kg FROM measurement m
               INNER JOIN (
                   SELECT date, MIN(recorded_at) AS first_time
                   FROM measurement
                   WHERE date BETWEEN ? AND ? AND weight_kg IS NOT NULL
                   GROUP BY date
               ) first_reading ON m.date=first_reading.date AND m.recorded_at=first_reading.first_time
               ORDER BY m.date""",
            range
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getDouble(1)) } }
        // Takes the latest waist reading in the week, or null if none was recorded.
        val waist = readableDatabase.rawQuery("SELECT waist_cm FROM measurement WHERE date BETWEEN ? AND ? AND waist_cm IS NOT NULL ORDER BY recorded_at DESC LIMIT 1", range).use { if (it.moveToFirst()) it.getDouble(0) else null }
        // Because (date, recorded_at) is unique, the join keeps one weight per day. The average
        // covers those daily first readings, for example 80.0 and 79.0 give 79.5 over 2 days. It
        // is null when the list is empty.
        return WeeklySummary(englishComplete, englishMinutes, workoutComplete, workoutPartial, meals, weights.takeIf { it.isNotEmpty() }?.average(), weights.size, waist)
    }

    /**
     * The UNION removes duplicate date-and-lesson pairs across three tables, then sorts the
     * combined set newest date first and keeps at most 200. The recording branch has no prefix
     * filter. For each pair the method runs three more queries, for the note, the summed seconds
     * and the recording count, and formats them as labelled text with minutes truncated.
     */
    fun legacyHistory(): List<String> = readableDatabase.rawQuery("""SELECT date,lesson_id FROM study_segment WHERE lesson_id NOT LIKE 'exam-%' AND lesson_id NOT LIKE 'vocab-%'
        UNION SELECT date,lesson_id FROM study_note WHERE lesson_id NOT LIKE 'exam-%'
        UNION SELECT date,lesson_id FROM recording ORDER BY date DESC LIMIT 200""".trimIndent(), null).use { cursor -> buildList { while (cursor.moveToNext()) { val date = LocalDate.parse(cursor.getString(0)); val id = cursor.getString(1); val note = studyNote(date, id); val seconds = readableDatabase.rawQuery("SELECT COALESCE(SUM(elapsed_seconds),0) FROM study_segment WHERE date=? AND lesson_id=?", arrayOf(date.toString(), id)).use{it.moveToFirst(); it.getInt(0)}; val audio = recordings(date, id).size; add("$date · $id\n${seconds/60} 分钟 · 录音 $audio 条\n词块：${note.phrases}\n错误：${note.error}\n继续位置：${note.nextStart}") } } }


    /**
     * Lists bound materials by most recent update, then every recording newest first. Recordings
     * pass a built label, their path and a fixed audio/mp4 type in that order.
     */
    fun legacyFiles(): List<LegacyStudyFile> = buildList {
        readableDatabase.rawQuery("SELECT display_name,private_path,mime_type FROM material_binding ORDER BY updated_at DESC", null).use { while (it.moveToNext()) add(LegacyStudyFile(it.getString(0), it.getString(1), it.getString(2))) }
        readableDatabase.rawQuery("SELECT date,lesson_id,file_path,duration_seconds FROM recording ORDER BY created_at DESC", null).use { while (it.moveToNext()) add(LegacyStudyFile("${it.getString(0)} · ${it.getString(1)} · ${it.getInt(3)}秒录音", it.getString(2), "audio/mp4")) }
    }
}
