/*
 * Shows one day for the date held by the view model: a header that moves that date back or forward
 * a day or back to today, a vocabulary progress card, the fitness and exam plan controls, then one
 * card per task of that date. Every button only calls back into AppViewModel, and the screen reads
 * tasks and counts from the repository again each time it is composed.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zensanex.dailyprogress.AppViewModel
import com.zensanex.dailyprogress.learning.PlanId
import com.zensanex.dailyprogress.model.MainSection
import com.zensanex.dailyprogress.model.TaskState
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun TodayScreen(vm: AppViewModel, modifier: Modifier = Modifier) {
    // The header's key includes revision, so each new revision gives the header a new key and its
    // item is rebuilt rather than reused.
    val revision = vm.revision
    val selected = vm.selectedDate
    val repo = vm.repository
    val tasks = repo.todayTasks(selected)
    // Only COMPLETE counts, so abandoned or pending tasks are left out; with two complete tasks
    // out of five, the header shows "2 / 5".
    val completed = tasks.count { it.state == TaskState.COMPLETE }
    // The locale is fixed to China, so month and weekday names stay Chinese whatever the device
    // locale is.
    val chineseDate = selected.format(DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.CHINA))
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item(key = "header-$revision") {
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { vm.selectDate(selected.minusDays(1)) }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null) }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(chineseDate, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text("$completed / ${tasks.size}项完成 · 手动推进", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // LocalDate.now() takes today from the system clock in the default time zone.
                    TextButton(onClick = { vm.selectDate(LocalDate.now()) }) { Text("回到今天") }
                }
                IconButton(onClick = { vm.selectDate(selected.plusDays(1)) }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null) }
            }
            Spacer(Modifier.height(4.dp))
        }
        item {
            val vocabularySummary = vm.repository.vocabulary.summary()
            InformationCard("英语 · 总词汇计划", "已学 ${vocabularySummary.learned} / ${vocabularySummary.total} 词 · 累计记录 ${vocabularySummary.studyCount} 次") {
                Button(onClick = { vm.navigate(MainSection.ENGLISH) }) { Text("单词查询／学习") }
            }
        }
        item { PlanControl(vm, PlanId.FITNESS) }
        item { PlanControl(vm, PlanId.EXAM) }
        // Task ids are the item keys, so they must be unique within one day's list, since
        // LazyColumn rejects duplicate keys.
        items(tasks, key = { it.id }) { task ->
            TaskCard(task, onComplete = { vm.completeTask(task) }, onAbandon = { vm.abandonTask(task) })
        }
        item {
        }
    }
}
