/*
 * Lists the lifecycle states a plan moves through, each with a display label.
 */
package com.zensanex.dailyprogress.learning

enum class PlanStatus(val label: String) {
    READY("未开始"),
    RUNNING("进行中"),
    PAUSED("已暂停"),
    FINISHED("已结束")
}
