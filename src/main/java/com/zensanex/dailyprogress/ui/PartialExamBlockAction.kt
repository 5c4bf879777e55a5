/*
 * Click handler that saves an exam block as partially done, converting the entered minutes to
 * seconds.
 */
package com.zensanex.dailyprogress.ui

import androidx.compose.runtime.MutableState
import com.zensanex.dailyprogress.AppViewModel
import com.zensanex.dailyprogress.model.ExamBlock
import com.zensanex.dailyprogress.model.TaskState

internal class PartialExamBlockAction(
    private val vm: AppViewModel,
    private val block: ExamBlock,
    private val minutes: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // As in the complete action, the 1..360 button check keeps toInt() safe; for example, "30"
        // is saved as 1800.
        vm.saveExamBlock(block.id, minutes.value.toInt() * 60, TaskState.PARTIAL)
    }
}
