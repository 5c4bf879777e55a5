/*
 * Renders a control card for one learning plan, reading the plan's status and day index from the
 * view model on each composition and sending button presses back to it. The main button toggles
 * the plan, and the record button opens a local confirmation dialog that advances the plan. The
 * exam plan gets a repeat-review action once it is finished. The beforePause callback runs before
 * both the toggle and the advance.
 */
package com.zensanex.dailyprogress.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zensanex.dailyprogress.AppViewModel
import com.zensanex.dailyprogress.learning.PlanId
import com.zensanex.dailyprogress.learning.PlanStatus

@Composable
fun PlanControl(vm: AppViewModel, id: PlanId, beforePause: () -> Unit = {}) {
    // Read so the card recomposes whenever the model's revision changes.
    val revision = vm.revision
    // index is zero-based and shown as index + 1, so index 0 displays as plan day 1.
    val progress = vm.planProgress(id)
    // Remembered across recompositions; it is set by the record button and cleared by either
    // dialog button or by dismissal.
    var confirm by remember { mutableStateOf(false) }

    InformationCard(
        title = "${id.label} · ${progress.status.label}",
        body = "第${progress.index + 1}计划日。日期变化不会跳课；暂停保留内容和记录，并停止本计划提醒。",
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // beforePause runs whether the toggle pauses or resumes. The label's else branch
            // covers any status other than running or paused.
            Button(onClick = { beforePause(); vm.togglePlan(id) }, enabled = progress.status != PlanStatus.FINISHED) {
                Text(when (progress.status) { PlanStatus.RUNNING -> "暂停计划"; PlanStatus.PAUSED -> "继续计划"; else -> "开始计划" })
            }
            OutlinedButton(onClick = { confirm = true }, enabled = vm.canRecord(id)) { Text("记录完成今天计划") }
            if (id == PlanId.EXAM && progress.status == PlanStatus.FINISHED) {
                OutlinedButton(onClick = { vm.repeatReview() }) { Text("重复复习") }
            }
            // The hint shows exactly when the record button is disabled, since both use canRecord.
            if (!vm.canRecord(id)) {
                Text(
                    text = "未开始／已暂停时可浏览资料；记录请回到今天并开始计划。",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }

    if (confirm) {
        // Confirming calls beforePause, then advancePlan, then closes the dialog. Cancelling only
        // closes it.
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text("确认记录完成") },
            text = { Text("这会记录完成，并推进一个计划日。") },
            confirmButton = { TextButton(onClick = { beforePause(); vm.advancePlan(id); confirm = false }) { Text("确认完成") } },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("取消") } },
        )
    }
}
