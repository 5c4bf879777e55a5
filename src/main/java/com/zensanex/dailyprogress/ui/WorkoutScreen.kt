/*
 * Shows the fitness plan for the view model's selected date as one scrolling list in one of two
 * layouts: a single walking card when there is no workout, or a strength session with set entry
 * for each exercise. The repository's week number decides the adaptation phase (weeks 1–2), which
 * shortens walks and fixes each exercise at two sets. All recording goes back through the view
 * model, and every record button is disabled unless canRecord allows the fitness plan.
 */
package com.zensanex.dailyprogress.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zensanex.dailyprogress.AppViewModel
import com.zensanex.dailyprogress.learning.PlanId
import com.zensanex.dailyprogress.model.Exercise
import com.zensanex.dailyprogress.model.TaskState
import java.time.DayOfWeek
import java.time.LocalDate

/**
 * selectedDate must be non-null here, because the !! on the week lookup throws otherwise; the same
 * date is used for every lookup and record below.
 */
@Composable
fun WorkoutScreen(vm: AppViewModel, modifier: Modifier = Modifier) {
    val workout = vm.workout
    val date = vm.selectedDate
    val week = vm.repository.fitnessWeek(date!!)
    vm.revision
    val active = vm.canRecord(PlanId.FITNESS)
    // From week 3 on, the formal targets apply to the walk length, the subtitle text and the set
    // count.
    val adaptation = week <= 2
    if (workout == null) {
        val day = vm.repository.fitnessWeekday(date)
        // Walk length depends on the weekday and the phase: Tuesday in week 1 gives 25 minutes,
        // Tuesday in week 3 gives 40, and Saturday in week 3 gives 45. Sunday falls to the else
        // branch, but its card title leaves the minutes out.
        val walkMinutes = when (day) {
            DayOfWeek.TUESDAY, DayOfWeek.THURSDAY -> if (adaptation) 25 else 40
            DayOfWeek.SATURDAY -> if (adaptation) 30 else 45
            else -> if (adaptation) 20 else 30
        }
        LazyColumn(modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { PlanControl(vm, PlanId.FITNESS) }
            item { SectionTitle("今天的活动", "第${week}周 · ${if (adaptation) "适应期" else "正式阶段"}") }
            item {
                InformationCard(
                    if (day == DayOfWeek.SUNDAY) "恢复或快走" else "快走 $walkMinutes 分钟",
                    "选择平路，速度以能说完整句子、呼吸变快为准。明显疲劳时周日优先休息。",
                    state = vm.repository.taskState(date, "walk")
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button({ vm.setTaskState("walk", "workout", TaskState.COMPLETE) }, enabled = active) { Text("完成") }
                        OutlinedButton({ vm.setTaskState("walk", "workout", TaskState.SKIPPED) }, enabled = active) { Text("跳过") }
                    }
                }
            }
        }
        // The early return keeps the strength layout from running, and below it workout is
        // smart-cast to non-null.
        return
    }
    LazyColumn(modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { PlanControl(vm, PlanId.FITNESS) }
        item {
            SectionTitle(
                workout.label,
                "第${week}周 · ${if (adaptation) "适应期：每个动作2组，保留3至4次余力" else "正式阶段：保留2至3次余力"}"
            )
            Spacer(Modifier.height(6.dp))
            InformationCard("训练结构", "热身${workout.warmupMinutes}分钟 · 正式训练35至45分钟 · 放松${workout.cooldownMinutes}分钟")
        }
        // Keying items by exercise id keeps each SetEntry's remembered text with its own exercise
        // when the list changes.
        items(workout.exercises, key = { it.id }) { exercise ->
            InformationCard(exercise.name, "${exercise.prescription} · 休息${exercise.rest}\n${exercise.technique}") {
                // Set numbers are 1-based in both the label and the saved record. During
                // adaptation, the exercise's formalSets is ignored.
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Adaptation weeks use two sets per exercise
                    repeat(if (adaptation) 2 else exercise.formalSets) { set ->
                        SetEntry(active, date, exercise, set + 1) { weight, first, second, rir ->
                            vm.recordFitnessSet(date, workout.id, exercise.id, set + 1, weight, first, second, rir)
                        }
                    }
                }
            }
        }
        item {
            Button(
                { vm.setTaskState("workout-${workout.id}", "workout", TaskState.COMPLETE) },
                Modifier.fillMaxWidth(),
                enabled = active
            ) { Text("完成训练") }
            Text(
                "器械下拉需先确认坐姿与固定方式。出现关节刺痛、放射痛、胸痛或明显头晕时停止。",
                Modifier.padding(vertical = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Holds one set's typed text locally and passes the parsed values to save only when the record
 * button is pressed.
 */
@Composable
private fun SetEntry(active: Boolean, recordDate: LocalDate, exercise: Exercise, index: Int, save: (Double?, Int?, Int?, Int?) -> Unit) {
    // Text is remembered per exercise, date and set index, so changing any of them starts from
    // empty fields; saved values are not read back into them.
    var weight by remember(exercise.id, recordDate, index) { mutableStateOf("") }
    var first by remember(exercise.id, recordDate, index) { mutableStateOf("") }
    var second by remember(exercise.id, recordDate, index) { mutableStateOf("") }
    var rir by remember(exercise.id, recordDate, index) { mutableStateOf("") }
    val unit = if (exercise.targetUnit == "seconds") "秒数" else "次数"
    Column(verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.Start) {
        Text("第${index}组", style = MaterialTheme.typography.titleSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Any loadBasis starting with "bodyweight" hides the weight field, so weight stays
            // empty and is saved as null.
            if (!exercise.loadBasis.startsWith("bodyweight")) OutlinedTextField(
                weight, { weight = it.filter { c -> c.isDigit() || c == '.' } },
                label = { Text(if (exercise.loadBasis == "machine_level_or_kg") "档位/公斤" else "每只公斤") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true,
                modifier = Modifier.weight(1f)
            )
            // Count fields keep only digits, so toIntOrNull yields a non-negative number, or null
            // when the field is blank or too large for Int.
            OutlinedTextField(
                first, { first = it.filter { c -> c.isDigit() } },
                label = { Text(if (exercise.perSide) "左侧$unit" else unit) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true,
                modifier = Modifier.weight(1f)
            )
            // Only per-side exercises get a second count; for the others, second stays empty and
            // is saved as null.
            if (exercise.perSide) {
                OutlinedTextField(
                    second, { second = it.filter { c -> c.isDigit() } },
                    label = { Text("右侧$unit") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true,
                    modifier = Modifier.weight(1f)
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Reps in reserve is limited to one digit, 0 through 9.
            OutlinedTextField(
                rir, { rir = it.filter { c -> c.isDigit() }.take(1) },
                label = { Text("余力次") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true, modifier = Modifier.weight(1f)
            )
            // Saving needs recording to be allowed and the first count filled, plus the second
            // count for per-side exercises; a per-side set with only the left count cannot be
            // saved.
            Button(
                { save(weight.toDoubleOrNull(), first.toIntOrNull(), second.toIntOrNull(), rir.toIntOrNull()) },
                Modifier.weight(1f),
                enabled = active && first.isNotBlank() && (!exercise.perSide || second.isNotBlank())
            ) { Text("记录") }
        }
    }
}
