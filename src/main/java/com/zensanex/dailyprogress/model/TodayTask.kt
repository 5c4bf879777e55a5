/*
 * Describes one task for today: its time text, title and subtitle, the MainSection it belongs to,
 * and a state that is PENDING unless one is passed.
 */
package com.zensanex.dailyprogress.model

data class TodayTask(
    val id: String,
    val time: String,
    val title: String,
    val subtitle: String,
    val section: MainSection,
    val state: TaskState = TaskState.PENDING,
)
