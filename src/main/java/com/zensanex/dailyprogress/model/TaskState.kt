/*
 * Lists the five states a task can be in, each paired with a Chinese display label.
 */
package com.zensanex.dailyprogress.model

enum class TaskState(val label: String) {
    PENDING("待开始"),
    IN_PROGRESS("进行中"),
    COMPLETE("已完成"),
    PARTIAL("部分完成"),
    SKIPPED("已跳过"),
}
