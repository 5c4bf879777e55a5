/*
 * Click handler that marks an exam block complete by passing the entered minutes to the view model
 * as seconds.
 */
package com.zensanex.dailyprogress.ui

import androidx.compose.runtime.MutableState
import com.zensanex.dailyprogress.AppViewModel
import com.zensanex.dailyprogress.model.ExamBlock
import com.zensanex.dailyprogress.model.TaskState

internal class CompleteExamBlockAction(
    private val vm: AppViewModel,
    private val block: ExamBlock,
    private val minutes: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // toInt() needs digits here, which the button's 1..360 enabled check in ExamBlockFields
        // ensures; for example, "25" is saved as 1500.
        vm.saveExamBlock(block.id, minutes.value.toInt() * 60, TaskState.COMPLETE)
    }
}
