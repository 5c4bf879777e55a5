package com.zensanex.dailyprogress.model

/** 训练计划模板。 */
data class WorkoutTemplate(
    val id: String,
    val label: String,
    val warmupMinutes: Int,
    val cooldownMinutes: Int,
    val exercises: List<Exercise>,
)
