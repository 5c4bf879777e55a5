/*
 * Lists the available plans, each paired with a display label.
 */
package com.zensanex.dailyprogress.learning

enum class PlanId(val label: String) {
    ENGLISH("日常英语"),
    FITNESS("健身与饮食"),
    EXAM("2027考研")
}
