package com.zensanex.dailyprogress.model

import java.time.LocalDate

/** 单组训练记录；左右两侧分别记录次数或秒数。 */
data class WorkoutSetRecord(
    val date: LocalDate,
    val templateId: String,
    val exerciseId: String,
    val setIndex: Int,
    val weightKgEach: Double?,          // 每侧重量（kg）
    val repsLeft: Int?,                // 左侧重复次数
    val repsRight: Int?,               // 右侧重复次数
    val secondsLeft: Int?,             // 左侧计时秒
    val secondsRight: Int?,
    val rir: Int?,
    val note: String = "",
)
