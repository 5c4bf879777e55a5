/*
 * Bundles courses keyed by string, the weekly plans and the lessons into one immutable value.
 */
package com.zensanex.dailyprogress.model

data class EnglishCatalog(
    val courses: Map<String, Course>,
    val weeks: List<EnglishWeek>,
    val lessons: List<EnglishLesson>
)
