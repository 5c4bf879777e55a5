/*
 * Renders the exam-plan page as one scrolling list whose content depends on a four-way chip
 * selector. Tab 0 shows the selected plan day's study blocks and a review form whose three text
 * fields start from the stored study note and are written back through the view model. The other
 * tabs list catalog milestones, sources, books or weeks from the repository. Per-day state is
 * keyed on the selected date and day id, so switching either reloads the stored values instead of
 * carrying over edits.
 */
package com.zensanex.dailyprogress.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zensanex.dailyprogress.AppViewModel
import com.zensanex.dailyprogress.learning.PlanId
import com.zensanex.dailyprogress.model.ExamBlock
import com.zensanex.dailyprogress.model.ExamDay
import com.zensanex.dailyprogress.model.ExamResource
import com.zensanex.dailyprogress.model.StudyNote
import com.zensanex.dailyprogress.model.TaskState
import java.time.LocalDate
import java.time.temporal.ChronoUnit

@Composable
fun ExamScreen(vm: AppViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Read so the screen recomposes when the repository data changes
    vm.revision
    val catalog = vm.repository.exam
    val day = vm.examDay
    val date = vm.selectedDate
    // Gates the save and completion buttons only; the text fields stay editable either way.
    val canEdit = vm.canRecord(PlanId.EXAM)
    // Tab index, 0 to 3, matching the chip order below; it is not keyed on date, so the chosen tab
    // survives day changes.
    var companion by rememberSaveable { mutableIntStateOf(0) }
    // The selected date must already be set when this screen composes, or the non-null assertion
    // throws.
    val saved = vm.repository.studyNote(date!!, day.id)
    var error by rememberSaveable(date.toString(), day.id) { mutableStateOf(saved.error) }
    var next by rememberSaveable(date.toString(), day.id) { mutableStateOf(saved.nextStart) }
    var phrases by rememberSaveable(date.toString(), day.id) { mutableStateOf(saved.phrases) }

    val examDate = LocalDate.of(2026, 12, 19)
    // Counts whole days from today to the fixed exam date: on the exam day it is 0 and the
    // countdown still shows; the day after it is -1 and the header switches to the post-exam
    // message.
    val days = ChronoUnit.DAYS.between(LocalDate.now(), examDate)

    LazyColumn(
        modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            SectionTitle(
                "2027考研 · 中大MTA",
                if (days >= 0) "初试2026-12-19 · 剩余${days}天 · 广财MPA条件性调剂" else "初试日期已到；按公布的结果与复试通知继续准备",
            )
            Spacer(Modifier.height(8.dp))
            PlanControl(vm, PlanId.EXAM)
        }
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                listOf("每日", "路线", "教材", "阶段").forEachIndexed { index, label ->
                    FilterChip(companion == index, onClick = { companion = index }, label = { Text(label) })
                }
            }
        }

        if (companion == 0) {
            // The total is the sum of block minutes, so blocks of 60 and 90 minutes show 150.
            item { InformationCard(day.title, "${day.phase} · 参考日期：${day.referenceDate} · 共${day.blocks.sumOf { it.minutes }}分钟。进度由你手动推进，不按日期跳课。") }
            // Keys combine date, day id and block id, so block ids must be unique within a day for
            // the lazy list to accept them.
            items(day.blocks.size, key = { "${date}-${day.id}-${day.blocks[it].id}" }) { index -> ExamBlockItem(day.blocks[index], vm, date, day, canEdit) }
            item {
                InformationCard(
                    "每日复盘与模考成绩",
                    "复盘包含在各科时长内；记录错误原因、明日重做题号，以及管综／英语二成绩。作文自评仅作参考。",
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                        OutlinedTextField(phrases, { phrases = it }, Modifier.fillMaxWidth(), label = { Text("管综／英二成绩或最优句") })
                        OutlinedTextField(error, { error = it }, Modifier.fillMaxWidth(), label = { Text("免费真题判分表与错误原因") }, minLines = 2)
                        OutlinedTextField(next, { next = it }, Modifier.fillMaxWidth(), label = { Text("明日重做的原题/标签") })
                        Button(onClick = { vm.saveExamNote(StudyNote(phrases, error, next)) }, enabled = canEdit) { Text("保存今日复盘") }
                        // Saves the note first, then reads each block's stored state at click
                        // time. With no blocks, all() is true and the task is marked complete.
                        Button(onClick = {
                            vm.saveExamNote(StudyNote(phrases, error, next))
                            val allFinished = day.blocks.all { vm.repository.studyState(date, day.id, it.id) == TaskState.COMPLETE }
                            vm.setTaskState("exam-${day.id}", "exam", if (allFinished) TaskState.COMPLETE else TaskState.PARTIAL)
                        }, enabled = canEdit) { Text("标记完成") }
                        Text("结束保存不会跳课。完成后点击上方“进入下一计划日”。", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        } else when (companion) {
            1 -> {
                item { InformationCard("报考路线与目标", catalog.overview) }
                items(catalog.milestones.size) { MilestoneItem(catalog.milestones[it], context) }
                items(catalog.sources.size) { SourceItem(catalog.sources[it], context) }
            }
            2 -> items(catalog.books.size) { BookItem(catalog.books[it], context) }
            3 -> items(catalog.weeks.size) { WeekItem(catalog.weeks[it]) }
        }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

@Composable
private fun ExamBlockItem(block: ExamBlock, vm: AppViewModel, date: LocalDate, day: ExamDay, canEdit: Boolean) {
    // Minutes start from the stored seconds for this date, day and block, and reset when any of
    // those keys changes.
    val minutes = rememberSaveable(date.toString(), day.id, block.id, init = InitialMinutesState(vm.repository.studySeconds(date, day.id, block.id)))
    // The block's stored task state is passed to the card alongside its title and details.
    InformationCard("${block.title} · ${block.minutes}分钟", block.details, vm.repository.studyState(date, day.id, block.id)) {
        // ExamBlockFields returns a composable function, which is invoked immediately inside the
        // card.
        ExamBlockFields(minutes, canEdit, vm, block)()
    }
}

@Composable
private fun BookItem(book: ExamResource, context: Context) = InformationCard(book.title, book.details) { ExamBookButton(book, context)() }

@Composable
private fun MilestoneItem(resource: ExamResource, context: Context) = InformationCard(resource.title, resource.details) { ExamResourceButton(resource, context)() }

@Composable
private fun SourceItem(resource: ExamResource, context: Context) = InformationCard(resource.title, resource.details) { ExamResourceButton(resource, context)() }

@Composable
private fun WeekItem(week: ExamResource) = InformationCard(week.title, week.details)
