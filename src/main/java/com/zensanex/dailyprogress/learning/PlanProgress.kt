/*
 * Holds a plan's status and day index immutably; each transition returns a changed copy, or this
 * same instance when it does not apply.
 */
package com.zensanex.dailyprogress.learning

data class PlanProgress(
    val status: PlanStatus = PlanStatus.READY,
    val index: Int = 0
) {
    fun startOrResume(): PlanProgress = if (status == PlanStatus.FINISHED) this else copy(status = PlanStatus.RUNNING)

    fun pause(): PlanProgress = if (status == PlanStatus.RUNNING) copy(status = PlanStatus.PAUSED) else this

    fun advance(totalDays: Int): PlanProgress {
        require(totalDays > 0)
        if (status != PlanStatus.RUNNING) return this
        // With totalDays 3, index 2 finishes the plan instead of moving to 3.
        return if (index >= totalDays - 1) copy(status = PlanStatus.FINISHED) else copy(index = index + 1)
    }
}
