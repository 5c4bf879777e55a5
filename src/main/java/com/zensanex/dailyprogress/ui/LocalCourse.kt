package com.zensanex.dailyprogress.ui

import android.content.Context
import com.zensanex.dailyprogress.model.Course
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Chinese title when the catalog has one, else the English title.
 */
val Course.displayName: String get() = titleZh.ifBlank { title }

/**
 * Writes the course's record, in the catalog's own keys, to the app's private files
 * (files/courses/<id>.json), where an update of the bundled catalog does not replace it.
 */
fun Context.saveLocalCourse(course: Course) {
    val record = JSONObject()
        .put("course_id", course.id).put("title", course.title).put("title_zh", course.titleZh)
        .put("category", course.category).put("level", course.level).put("source_url", course.sourceUrl)
        .put("asset_slots", JSONArray(course.assetSlots.map { JSONObject().put("slot", it) }))
    File(filesDir, "courses").apply { mkdirs() }.resolve("${course.id}.json").writeText(record.toString(2))
}
