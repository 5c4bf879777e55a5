/*
 * Gathers settings, seed catalogs, plan positions and the local database behind one object that
 * callers query by date. Plan indices from PlanStore select the English lesson, the fitness
 * weekday and its workout and meals, and the exam day. todayTasks combines those selections with
 * stored states into a time-ordered agenda limited to running plans. Most writes pass straight to
 * AppDatabase. Meal saves write both a meal row and a task state, and importMaterial copies a
 * picked document into app storage before binding it in the database.
 */
package com.zensanex.dailyprogress.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.zensanex.dailyprogress.learning.PlanId
import com.zensanex.dailyprogress.learning.PlanStatus
import com.zensanex.dailyprogress.model.DayMeals
import com.zensanex.dailyprogress.model.EnglishLesson
import com.zensanex.dailyprogress.model.ExamDay
import com.zensanex.dailyprogress.model.MainSection
import com.zensanex.dailyprogress.model.Meal
import com.zensanex.dailyprogress.model.NutritionTotal
import com.zensanex.dailyprogress.model.RecordingInfo
import com.zensanex.dailyprogress.model.StudyNote
import com.zensanex.dailyprogress.model.TaskState
import com.zensanex.dailyprogress.model.TodayTask
import com.zensanex.dailyprogress.model.WeeklySummary
import com.zensanex.dailyprogress.model.WorkoutSetRecord
import com.zensanex.dailyprogress.model.WorkoutTemplate
import com.zensanex.dailyprogress.vocabulary.VocabularyStore
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate

class AppRepository(context: Context) {
    private val appContext = context.applicationContext
    /**
     * These preferences hold only the plan start date.
     */
    private val preferences = appContext.getSharedPreferences("daily_progress_settings", Context.MODE_PRIVATE)
    private val database = AppDatabase(appContext)
    private val loader = SeedCatalogLoader(appContext)

    /**
     * The catalogs are parsed on first access rather than at construction, so building the
     * repository stays cheap.
     */
    val english by lazy { loader.loadEnglish() }
    val fitness by lazy { loader.loadFitness() }
    val exam by lazy { ExamCatalogLoader(appContext).load() }
    val plans = PlanStore(appContext)
    val vocabulary = VocabularyStore(appContext, database)

    /**
     * Falls back to a fixed default when nothing is stored; the setter's apply() writes
     * asynchronously.
     */
    var startDate: LocalDate
        get() = LocalDate.parse(preferences.getString("plan_start", "2026-09-21") ?: "2026-09-21")
        set(value) = preferences.edit().putString("plan_start", value.toString()).apply()

    fun lessonFor(date: LocalDate): EnglishLesson {
        // The index is clamped to 0..55, so the English catalog must hold at least 56 lessons or
        // this lookup throws.
        val index = plans.indexFor(PlanId.ENGLISH, date).coerceIn(0, 55)
        return english.lessons[index]
    }

    /**
     * Uses the same clamp as lessonFor and returns a 1-based day from 1 to 56.
     */
    fun studyDayNumber(date: LocalDate): Int = plans.indexFor(PlanId.ENGLISH, date).coerceIn(0, 55) + 1

    /**
     * Seven study days make one week, e.g. day 8 gives (8 - 1) / 7 + 1 = 2, and day 56 gives week
     * 8.
     */
    fun planWeek(date: LocalDate): Int = (studyDayNumber(date) - 1) / 7 + 1

    /**
     * Unlike the English index, this one is not clamped.
     */
    fun fitnessDay(date: LocalDate): Int = plans.indexFor(PlanId.FITNESS, date)

    fun fitnessWeek(date: LocalDate): Int = fitnessDay(date) / 7 + 1

    /**
     * The weekday comes from the plan day rather than the calendar, e.g. plan day 0 is MONDAY and
     * day 9 gives 9 % 7 + 1 = 3, WEDNESDAY.
     */
    fun fitnessWeekday(date: LocalDate): DayOfWeek = DayOfWeek.of(fitnessDay(date) % 7 + 1)

    /**
     * Clamped to the last exam day, so dates past the plan keep showing the final day.
     */
    fun examDay(date: LocalDate): ExamDay =
        exam.days[plans.indexFor(PlanId.EXAM, date).coerceIn(0, exam.days.lastIndex)]

    /**
     * Only Monday, Wednesday and Friday map to strength templates; a missing key also yields null.
     */
    fun workoutFor(date: LocalDate): WorkoutTemplate? = when (fitnessWeekday(date)) {
        DayOfWeek.MONDAY -> fitness.workouts["strength-A"]
        DayOfWeek.WEDNESDAY -> fitness.workouts["strength-B"]
        DayOfWeek.FRIDAY -> fitness.workouts["strength-C"]
        else -> null
    }

    /**
     * first() throws NoSuchElementException if the catalog has no meal day for this ISO weekday.
     */
    fun mealsFor(date: LocalDate): DayMeals =
        fitness.dayMeals.first { it.isoWeekday == fitnessWeekday(date).value }

    fun taskState(date: LocalDate, itemId: String): TaskState =
        database.taskState(date, itemId) ?: TaskState.PENDING

    fun setTaskState(date: LocalDate, itemId: String, module: String, state: TaskState, value: Int = 0) {
        database.setTaskState(date, itemId, module, state, value)
    }

    fun todayTasks(date: LocalDate): List<TodayTask> {
        // Keyed by meal type; if two meals share a type, the later one wins.
        val meals = mealsFor(date).meals.associateBy { it.type }
        val workout = workoutFor(date)
        val movement = if (workout != null) {
            TodayTask(
                id = "workout-${workout.id}",
                time = "18:30",
                title = workout.label,
                subtitle = workout.exercises.take(3).joinToString(" · ") { it.name },
                section = MainSection.WORKOUT,
                state = taskState(date, "workout-${workout.id}")
            )
        } else {
            // Fitness weeks 1 and 2 use shorter walks, e.g. a Tuesday in week 3 gives 40 minutes.
            val duration = when (fitnessWeekday(date)) {
                DayOfWeek.TUESDAY, DayOfWeek.THURSDAY -> if (fitnessWeek(date) <= 2) 25 else 40
                DayOfWeek.SATURDAY -> if (fitnessWeek(date) <= 2) 30 else 45
                else -> if (fitnessWeek(date) <= 2) 20 else 30
            }
            // The time uses the calendar weekday, where values 6 and 7 are Saturday and Sunday,
            // while the title uses the plan weekday.
            TodayTask("walk", if (date.dayOfWeek.value >= 6) "17:30" else "18:30",
                if (fitnessWeekday(date) == DayOfWeek.SUNDAY) "恢复或快走" else "快走",
                "$duration 分钟，以能说完整句子为准",
                MainSection.WORKOUT, taskState(date, "walk"))
        }
        // listOfNotNull drops meal types the day does not define.
        return listOfNotNull(
            meals["breakfast"]?.asTask(date),
            meals["lunch"]?.asTask(date),
            meals["snack"]?.asTask(date),
            movement,
            meals["dinner"]?.asTask(date),
            TodayTask(
                "exam-${examDay(date).id}", "19:45", "考研 · 中大MTA",
                "${examDay(date).phase} · ${examDay(date).blocks.sumOf { it.minutes }}分钟 · 含英语二",
                MainSection.EXAM, taskState(date, "exam-${examDay(date).id}")
            )
        ).filter {
            // Exam tasks depend on the exam plan, and meals and movement on the fitness plan. The
            // sort compares "HH:mm" strings, which order correctly because they are zero-padded.
            val plan = if (it.section == MainSection.EXAM) PlanId.EXAM else PlanId.FITNESS
            plans.get(plan).status == PlanStatus.RUNNING
        }.sortedBy { it.time }
    }

    fun studySeconds(date: LocalDate, lessonId: String, segmentId: String): Int =
        database.studySeconds(date, lessonId, segmentId)

    fun studyState(date: LocalDate, lessonId: String, segmentId: String): TaskState =
        database.studyState(date, lessonId, segmentId)

    fun examWeeklyMinutes(date: LocalDate, englishOnly: Boolean = false): Int =
        database.examWeeklyMinutes(date, englishOnly)

    fun saveStudySegment(
        date: LocalDate,
        lessonId: String,
        segmentId: String,
        seconds: Int,
        state: TaskState
    ) = database.saveStudySegment(date, lessonId, segmentId, seconds, state)

    fun saveWorkoutSet(record: WorkoutSetRecord) = database.saveWorkoutSet(record)

    /**
     * Stores the catalog calories and protein, and also records a task state under module "meal"
     * so taskState sees the same status.
     */
    fun saveMeal(date: LocalDate, meal: Meal, state: TaskState) {
        database.saveMeal(date, meal.id, state, meal.calories, meal.protein)
        database.setTaskState(date, meal.id, "meal", state)
    }

    /**
     * Same two writes, but with caller-supplied nutrition values that may be null.
     */
    fun saveMeal(
        date: LocalDate,
        meal: Meal,
        state: TaskState,
        calories: Double?,
        protein: Double?
    ) {
        database.saveMeal(date, meal.id, state, calories, protein)
        database.setTaskState(date, meal.id, "meal", state)
    }

    fun dailyMealTotals(date: LocalDate): NutritionTotal = database.dailyMealTotals(date)

    fun mealState(date: LocalDate, mealId: String): TaskState =
        database.mealState(date, mealId) ?: TaskState.PENDING

    fun addMeasurement(date: LocalDate, weight: Double?, waist: Double?) =
        database.addMeasurement(date, weight, waist)

    fun weeklySummary(date: LocalDate): WeeklySummary = database.weeklySummary(date)

    fun legacyHistory(): List<String> = database.legacyHistory()

    fun legacyFiles(): List<LegacyStudyFile> = database.legacyFiles()

    fun materialSlots(courseId: String): Set<String> = database.materialSlots(courseId)

    fun addRecording(date: LocalDate, lessonId: String, path: String, seconds: Int) =
        database.addRecording(date, lessonId, path, seconds)

    fun recordings(date: LocalDate, lessonId: String): List<RecordingInfo> =
        database.recordings(date, lessonId)

    fun saveStudyNote(date: LocalDate, lessonId: String, note: StudyNote) =
        database.saveStudyNote(date, lessonId, note)

    fun studyNote(date: LocalDate, lessonId: String): StudyNote =
        database.studyNote(date, lessonId)

    /**
     * runCatching turns any exception here, including the require failure below, into
     * Result.failure.
     */
    fun importMaterial(courseId: String, slot: String, uri: Uri): Result<String> = runCatching {
        val resolver = appContext.contentResolver
        val cursor = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
        // A null cursor or an empty result falls back to the name "material" with an unknown size
        // of -1.
        val displayInfo = cursor?.use {
            if (!it.moveToFirst()) null
            else {
                val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                // Read the platform-provided metadata before closing the cursor.
                val name = if (nameIndex >= 0) it.getString(nameIndex) else "material"
                val size = if (sizeIndex >= 0 && !it.isNull(sizeIndex)) it.getLong(sizeIndex) else -1L
                name to size
            }
        } ?: ("material" to -1L)
        val rawName: String = displayInfo.first
        // Every character outside ASCII letters, digits, '.', '_' and '-' becomes '_', e.g. "a
        // b.pdf" becomes "a_b.pdf"; the unaltered name is what gets stored and returned.
        val safeName = rawName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val directory = File(appContext.filesDir, "materials/$courseId").apply { mkdirs() }
        // The slot prefix keeps the same file name in different slots apart. Re-importing the same
        // slot and name overwrites the file.
        val target = File(directory, "${slot}_$safeName")
        // When openInputStream returns null, require(false) throws IllegalArgumentException with
        // the message shown.
        resolver.openInputStream(uri)?.use { input -> target.outputStream().use { input.copyTo(it) } }
            ?: require(false) { "无法读取所选文件" }
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        // target.length() is read after the copy, so it records the bytes actually written.
        database.bindMaterial(courseId, slot, rawName, mime, target.absolutePath, target.length())
        rawName
    }

    /**
     * Any type not listed gets the dinner label. The state comes from mealState, not from
     * taskState.
     */
    private fun Meal.asTask(date: LocalDate) = TodayTask(
        id, time,
        when (type) { "breakfast" -> "早餐"; "lunch" -> "午餐"; "snack" -> "加餐"; else -> "晚餐" },
        title, MainSection.DIET, mealState(date, id)
    )
}
