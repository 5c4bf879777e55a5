/*
 * Builds the weekly progress screen, a scrolling list of cards filled from repository queries for
 * the week of vm.selectedDate, plus a dialog for entering weight and waist. ProgressCard and every
 * other card are drawn through InformationCard. A local flag opens MeasurementDialog, and the
 * dialog's parsed values go to vm.addMeasurement.
 */
package com.zensanex.dailyprogress.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zensanex.dailyprogress.AppViewModel
import java.time.DayOfWeek
import java.time.format.DateTimeFormatter

@Composable
fun ProgressScreen(vm: AppViewModel, modifier: Modifier=Modifier) {
    // The value of revision is never used. Only the read matters: if vm.revision is Compose state,
    // a change to it recomposes the screen and reruns these repository queries.
    val summary = vm.repository.weeklySummary(vm.selectedDate); @Suppress("UNUSED_VARIABLE") val revision = vm.revision
    // Moves to the Monday of the same Monday-to-Sunday week, so Wednesday the 10th and Sunday the
    // 14th both give Monday the 8th, and weekEnd is then Sunday the 14th.
    val weekStart = vm.selectedDate.with(DayOfWeek.MONDAY)
    val weekEnd = weekStart.plusDays(6)
    // This flag is the only thing that controls whether MeasurementDialog is shown, so the button
    // below and both dialog callbacks all work through it.
    var showMeasurement by remember { mutableStateOf(false) }
    LazyColumn(modifier=modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement=Arrangement.spacedBy(12.dp)) {
        item { SectionTitle("本周进度", "${weekStart.format(DateTimeFormatter.ofPattern("M月d日"))} 至 ${weekEnd.format(DateTimeFormatter.ofPattern("M月d日"))}"); Spacer(Modifier.height(8.dp)) }
        item {
            val examWeek = vm.repository.examWeeklyMinutes(vm.selectedDate)
            // The second call passes true, and the card text shows its result as a portion of the
            // first total.
            val privateEnglish = vm.repository.examWeeklyMinutes(vm.selectedDate, true)
            InformationCard("考研学习", "本周记录 ${examWeek} 分钟，其中英语二／复试英语 ${privateEnglish} 分钟。计入考研，不重复计入日常英语。")
        }
        item {
            val vocabularySummary = vm.repository.vocabulary.summary()
            ProgressCard(
                "英语 · 总词汇计划",
                "已学 ${vocabularySummary.learned} / ${vocabularySummary.total} 词",
                "累计记录 ${vocabularySummary.studyCount} 次 · 复习稳定 ${vocabularySummary.stable} 词\n" +
                    "待复习 ${vocabularySummary.due} 词 · 本周英语计时 ${summary.englishMinutes} 分钟",
                vocabularySummary.learned.toFloat() / vocabularySummary.total.toFloat()
            )
        }
        // Completed workouts are measured against 3, so 2 gives about 0.67, and 4 gives 1.33,
        // which ProgressCard clamps to a full bar.
        item { ProgressCard("力量训练", "完整 ${summary.workoutsComplete} / 3 课", "部分完成 ${summary.workoutsPartial} 课", summary.workoutsComplete/3f) }
        // Logged meals are measured against 28, so 14 meals fills half the bar.
        item { ProgressCard("饮食记录", "${summary.mealsLogged} / 28 餐", "未知营养值不会按0计算", summary.mealsLogged/28f) }
        // When there is no data, each line falls back to its own message. %.1f rounds to one
        // decimal place, so 70.26 is shown as 70.3.
        item { val averageText = summary.weightAverage?.let { "周平均 %.1f公斤（${summary.weightDays}天）".format(it) } ?: "本周还没有足够的体重记录"; val waistText = summary.latestWaist?.let { "最近腰围 %.1f厘米".format(it) } ?: "腰围尚未记录"; InformationCard("体重与腰围", "$averageText\n$waistText") { Button(onClick={showMeasurement=true}) { Text("记录体重／腰围") } } }
        item { InformationCard("运动热身", "1–2分钟进行关节活动或脉冲拍手，然后再开始连续跟练。不做停止式倒计时。") }
    }
    // The dialog sits outside the LazyColumn. Both dismissing and saving clear the flag, which
    // removes the dialog again.
    if (showMeasurement) MeasurementDialog({showMeasurement=false}) { weight, waist -> vm.addMeasurement(weight,waist); showMeasurement=false }
}

/**
 * Clamps progress to the range 0 to 1 before drawing, so values above the target still draw a full
 * bar and never overflow it.
 */
@Composable
private fun ProgressCard(title: String, value: String, detail: String, progress: Float) = InformationCard(title, value) { LinearProgressIndicator(progress={progress.coerceIn(0f,1f)}, modifier=Modifier.fillMaxWidth()); Spacer(Modifier.height(7.dp)); Text(detail, style=MaterialTheme.typography.bodySmall, color=MaterialTheme.colorScheme.onSurfaceVariant) }

@Composable
private fun MeasurementDialog(onDismiss: () -> Unit, onSave: (Double?, Double?) -> Unit) {
    // This state is remembered only while the dialog is composed, so each opening starts with
    // empty fields.
    var weight by remember { mutableStateOf("") }; var waist by remember { mutableStateOf("") }
    AlertDialog(onDismissRequest=onDismiss, confirmButton={ TextButton({ onSave(weight.toDoubleOrNull(),waist.toDoubleOrNull()) }, enabled=weight.toDoubleOrNull()!=null||waist.toDoubleOrNull()!=null){Text("保存")} }, dismissButton={TextButton(onDismiss){Text("取消")}}, title={Text("记录体重与腰围")}, text={ Column(verticalArrangement=Arrangement.spacedBy(10.dp)) { Text("晨起排空后称重。腰围在肚脐水平、自然站立和呼气结束时测量。"); OutlinedTextField(weight,{weight=it.filter{char->char.isDigit()||char=='.'}},label={Text("体重（公斤）")},keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Decimal),singleLine=true); OutlinedTextField(waist,{waist=it.filter{char->char.isDigit()||char=='.'}},label={Text("腰围（厘米）")},keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Decimal),singleLine=true) } })
}
