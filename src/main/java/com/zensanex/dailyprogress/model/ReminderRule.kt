/*
 * Describes one reminder by key and label, with an hour and minute, the weekdays it covers, and an
 * on/off flag.
 */
package com.zensanex.dailyprogress.model

data class ReminderRule(
    val key: String,
    val label: String,
    val hour: Int,
    val minute: Int,
    val weekdays: Set<Int>,
    val enabled: Boolean,
)
