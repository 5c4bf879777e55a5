/*
 * Holds one saved recording: its date, lesson, file path, length in seconds and creation stamp.
 */
package com.zensanex.dailyprogress.model

import java.time.LocalDate

data class RecordingInfo(
    val id: Long,
    val date: LocalDate,
    val lessonId: String,
    val filePath: String,
    val durationSeconds: Int,
    val createdAt: Long,
)
