/*
 * Adds the whole seconds since a start time to a baseline, clamped between zero and the target.
 */
package com.zensanex.dailyprogress.learning

internal fun elapsedStudySeconds(
    baselineSeconds: Int,
    startedAtMillis: Long,
    nowMillis: Long,
    targetSeconds: Int
): Int {
    // A current time earlier than the start adds zero seconds.
    val additionalSeconds = (nowMillis - startedAtMillis).coerceAtLeast(0L) / 1_000L
    return (baselineSeconds + additionalSeconds).coerceIn(0L, targetSeconds.toLong()).toInt()
}
