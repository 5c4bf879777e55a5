/*
 * Reads two bundled JSON asset files and turns them into the app's English study and fitness
 * catalogs. Each load method opens its file through readObject, walks the top-level arrays with
 * the objects and strings helpers, and maps each record to a model object. Courses and workout
 * templates are keyed by their id, while weeks, lessons and day meal plans keep file order.
 * Nothing is cached, so every call rereads and reparses the asset.
 */
package com.zensanex.dailyprogress.data

import android.content.Context
import com.zensanex.dailyprogress.model.Course
import com.zensanex.dailyprogress.model.DayMeals
import com.zensanex.dailyprogress.model.EnglishCatalog
import com.zensanex.dailyprogress.model.EnglishLesson
import com.zensanex.dailyprogress.model.EnglishWeek
import com.zensanex.dailyprogress.model.Exercise
import com.zensanex.dailyprogress.model.FitnessCatalog
import com.zensanex.dailyprogress.model.Meal
import com.zensanex.dailyprogress.model.StudySegment
import com.zensanex.dailyprogress.model.WorkoutTemplate
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class SeedCatalogLoader(private val context: Context) {
    fun loadEnglish(): EnglishCatalog {
        val root = readObject("data/english_catalog.json")
        // Any missing required key makes getString or getInt throw a JSONException, which aborts
        // the whole load. If two courses share a course_id, associate keeps the later one. The
        // level is uppercased with Locale.ROOT so the result does not depend on the device's
        // language settings.
        val courses = root.getJSONArray("courses").objects().associate { item ->
            val course = Course(
                id = item.getString("course_id"),
                title = item.getString("title"),
                titleZh = item.optString("title_zh"),
                category = item.getString("category"),
                level = item.getString("level").uppercase(Locale.ROOT),
                sourceUrl = item.getString("source_url"),
                assetSlots = item.getJSONArray("asset_slots")
                    .objects()
                    .map { it.getString("slot") },
            )
            course.id to course
        }
        val weeks = root.getJSONArray("weeks").objects().map { item ->
            EnglishWeek(
                week = item.getInt("week"),
                theme = item.getString("theme"),
                grammar = item.getString("grammar"),
                speakingTask = item.getString("speaking_task"),
                writingTask = item.getString("writing_task"),
            )
        }
        // Lessons refer to courses only by id strings, and this loader does not check that those
        // ids exist in courses.
        val lessons = root.getJSONArray("lesson_templates").objects().map { item ->
            EnglishLesson(
                id = item.getString("lesson_id"),
                week = item.getInt("week"),
                planDay = item.getInt("plan_day"),
                courseIds = item.getJSONArray("course_ids").strings(),
                segments = item.getJSONArray("segments").objects().map { seg ->
                    StudySegment(seg.getString("id"), seg.getString("title"), seg.getInt("minutes"))
                },
            )
        }
        return EnglishCatalog(courses, weeks, lessons)
    }

    fun loadFitness(): FitnessCatalog {
        val root = readObject("data/fitness_catalog.json")
        // A repeated template_id is treated the same way as a repeated course id: the later
        // template replaces the earlier one.
        val templates = root.getJSONArray("workout_templates").objects().associate { item ->
            val template = WorkoutTemplate(
                id = item.getString("template_id"),
                label = item.getString("label"),
                warmupMinutes = item.getInt("warmup_minutes"),
                cooldownMinutes = item.getInt("cooldown_minutes"),
                exercises = item.getJSONArray("exercises").objects().map { ex ->
                    Exercise(
                        id = ex.getString("exercise_id"),
                        name = ex.getString("exercise_name"),
                        prescription = ex.getString("prescription"),
                        rest = ex.getString("rest"),
                        technique = ex.getString("technique"),
                        formalSets = ex.getInt("work_sets_formal"),
                        targetMin = ex.getInt("target_min"),
                        targetMax = ex.getInt("target_max"),
                        targetUnit = ex.getString("target_unit"),
                        perSide = ex.getBoolean("per_side"),
                        loadBasis = ex.getString("load_basis"),
                    )
                },
            )
            template.id to template
        }
        val meals = root.getJSONArray("meal_templates").objects().mapIndexed { index, item ->
            DayMeals(
                isoWeekday = item.optInt("iso_weekday", index + 1),
                weekday = item.getString("weekday"),
                meals = item.getJSONArray("meals").objects().map { meal ->
                    val nutrition = meal.getJSONObject("estimated_nutrition_unrounded")
                    // Menu name and portions are separated by the first full-width colon.
                    val parts = meal.getString("menu_and_quantities").split("：", limit = 2)
                    // Splitting with limit 2 keeps any later colons in the details. For example,
                    // "Oatmeal：80 g oats" gives the title "Oatmeal" and the details "80 g oats".
                    // With no colon, the title and the details are both the whole string.
                    Meal(
                        id = meal.getString("meal_id"),
                        type = meal.getString("meal_type"),
                        time = meal.getString("time_local"),
                        title = parts.first(),
                        details = parts.getOrElse(1) { meal.getString("menu_and_quantities") },
                        calories = nutrition.getDouble("kcal"),
                        protein = nutrition.getDouble("protein_g"),
                    )
                },
            )
        }
        return FitnessCatalog(templates, meals)
    }

    /**
     * The use block closes the reader even if parsing throws. A missing asset makes open throw an
     * IOException.
     */
    private fun readObject(path: String): JSONObject = context.assets.open(path)
        .bufferedReader(Charsets.UTF_8)
        .use { JSONObject(it.readText()) }
}

/**
 * getJSONObject throws if any element is not an object, so a mixed array fails instead of being
 * skipped.
 */
private fun JSONArray.objects(): List<JSONObject> =
    List(length()) { index -> getJSONObject(index) }

/**
 * Each element is read with getString, so numbers in the array are turned into text.
 */
private fun JSONArray.strings(): List<String> =
    List(length()) { index -> getString(index) }
