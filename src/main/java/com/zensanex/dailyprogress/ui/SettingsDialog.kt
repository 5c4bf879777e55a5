/*
 * Shows a modal settings dialog for editing reminder rules, reporting notification permission and
 * walking through an app update. Rule edits go into a local copy of the list, and only the save
 * button hands that whole list to onSave. Closing the dialog drops the edits. The update section
 * draws one branch for each UpdateState and sends every action back through a callback, so
 * checking, downloading and installing all happen in the caller. Requesting permission and sending
 * a test reminder are also left to callbacks.
 */
package com.zensanex.dailyprogress.ui

import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zensanex.dailyprogress.model.ReminderRule
import com.zensanex.dailyprogress.reminder.ReminderScheduler
import com.zensanex.dailyprogress.update.UpdateState

/**
 * Callers own all persistent state: notificationsEnabled, rules and updateState come in as plain
 * values, and every user action leaves through one of the lambdas, so the dialog redraws only when
 * the caller passes new values.
 */
@Composable
fun SettingsDialog(
    notificationsEnabled: Boolean,
    rules: List<ReminderRule>,
    onDismiss: () -> Unit,
    onEnableNotifications: () -> Unit,
    onSave: (List<ReminderRule>) -> Unit,
    onTest: () -> Unit,
    updateState: UpdateState,
    onCheckUpdate: () -> Unit,
    onDownloadUpdate: (UpdateState.Available) -> Unit,
    onInstallUpdate: (UpdateState.ReadyToInstall) -> Unit,
) {
    // Because remember is keyed on rules, the edited copy outlives recomposition but resets to the
    // incoming list when the caller passes a different rules value, and any unsaved edits are lost
    // at that point.
    var editedRules by remember(rules) { mutableStateOf(rules) }
    val context = LocalContext.current

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("提醒与权限") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    text = if (notificationsEnabled) "通知权限：已开启" else "通知权限：尚未开启",
                    color = if (notificationsEnabled) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.SemiBold,
                )
                Text("点击时间可修改；右侧开关控制提醒。对应计划未开始或暂停时不发送；考研英语二不要求同时开始日常英语。")
                editedRules.forEach { rule ->
                    val days = if (rule.weekdays.size == 7) "每天" else rule.weekdays.sorted().joinToString("、") { "周" + "一二三四五六日"[it - 1] }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(rule.label, fontWeight = FontWeight.SemiBold)
                            Text(days, style = MaterialTheme.typography.bodySmall)
                        }
                        // The picker opens at the rule's current hour and minute in 24-hour mode.
                        // Its result is written back by matching key against the latest
                        // editedRules, so edits made to other rules in the meantime are kept, and
                        // every entry sharing that key would change.
                        TextButton(onClick = {
                            TimePickerDialog(context, { _, h, m ->
                                editedRules = editedRules.map { if (it.key == rule.key) it.copy(hour = h, minute = m) else it }
                            }, rule.hour, rule.minute, true).show()
                        }) { Text("%02d:%02d".format(rule.hour, rule.minute)) }
                        // The toggle uses the same key-matched copy, so it changes only enabled
                        // and leaves the rule's time as it is in the edited list.
                        Switch(
                            checked = rule.enabled,
                            onCheckedChange = { checked ->
                                editedRules = editedRules.map { if (it.key == rule.key) it.copy(enabled = checked) else it }
                            },
                        )
                    }
                }
                HorizontalDivider()
                Text(
                    "红米手机可能限制后台提醒。安装后请先发送测试提醒；若延迟，再检查应用通知、后台自启动和电量管理。",
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The defaults replace every local edit at once, but nothing is stored until
                    // the user saves.
                    OutlinedButton(onClick = { editedRules = ReminderScheduler.defaultRules() }, modifier = Modifier.weight(1f)) {
                        Text("恢复默认")
                    }
                    // The test reminder ignores unsaved edits, because onTest receives no rules.
                    OutlinedButton(onClick = onTest, modifier = Modifier.weight(1f)) { Text("测试提醒") }
                }
                // The request button appears only while permission is missing, so it disappears
                // once the caller passes notificationsEnabled = true.
                if (!notificationsEnabled) {
                    Button(onClick = onEnableNotifications, modifier = Modifier.fillMaxWidth()) { Text("申请通知权限") }
                }

                HorizontalDivider()
                Text("应用更新", fontWeight = FontWeight.SemiBold)
                Text(
                    "当前版本 0.6.1。更新会先下载到应用缓存，再交给系统安装器；不会静默覆盖。",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Exactly one update branch is shown, chosen by the current state. Idle and
                // UpToDate share the check button.
                when (updateState) {
                    UpdateState.Idle, UpdateState.UpToDate -> {
                        // The state is tested again here because the shared branch has to tell the
                        // two states apart before showing the up-to-date message.
                        if (updateState is UpdateState.UpToDate) {
                            Text("当前已经是最新版本", color = MaterialTheme.colorScheme.tertiary)
                        }
                        OutlinedButton(onClick = onCheckUpdate, modifier = Modifier.fillMaxWidth()) { Text("检查更新") }
                    }
                    UpdateState.Checking -> {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.height(20.dp), strokeWidth = 2.dp)
                            Text("正在检查更新…")
                        }
                    }
                    is UpdateState.Available -> {
                        Text("发现新版本 ${updateState.manifest.versionName}", fontWeight = FontWeight.SemiBold)
                        if (updateState.manifest.notes.isNotBlank()) {
                            Text(updateState.manifest.notes, style = MaterialTheme.typography.bodySmall)
                        }
                        // The whole Available state is passed on, so the caller receives the
                        // manifest it needs for the download.
                        Button(onClick = { onDownloadUpdate(updateState) }, modifier = Modifier.fillMaxWidth()) { Text("下载更新") }
                    }
                    is UpdateState.Downloading -> {
                        Text("正在下载 ${updateState.manifest.versionName}：${updateState.progress}%")
                        // Progress is treated as a percentage, so a value of 45 fills the bar to
                        // 0.45.
                        LinearProgressIndicator(
                            progress = { (updateState.progress / 100f) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    is UpdateState.ReadyToInstall -> {
                        Text("下载完成，可以安装 ${updateState.manifest.versionName}。")
                        // Installing passes along the ReadyToInstall state, which carries the
                        // downloaded version's manifest.
                        Button(onClick = { onInstallUpdate(updateState) }, modifier = Modifier.fillMaxWidth()) {
                            Text("安装更新")
                        }
                    }
                    is UpdateState.Error -> {
                        Text(updateState.message, color = MaterialTheme.colorScheme.error)
                        // Retrying after an error starts a fresh check through the same callback
                        // used by the check button.
                        OutlinedButton(onClick = onCheckUpdate, modifier = Modifier.fillMaxWidth()) { Text("重新检查") }
                    }
                }
                Spacer(Modifier.height(2.dp))
            }
        },
        confirmButton = { Button(onClick = { onSave(editedRules) }) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
    )
}
