package com.zensanex.dailyprogress.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zensanex.dailyprogress.AppViewModel
import com.zensanex.dailyprogress.learning.PlanId
import com.zensanex.dailyprogress.learning.elapsedStudySeconds
import com.zensanex.dailyprogress.media.AudioRecorder
import com.zensanex.dailyprogress.model.StudyNote
import com.zensanex.dailyprogress.model.TaskState
import com.zensanex.dailyprogress.web.CourseBrowserActivity
import kotlinx.coroutines.delay

@Composable
fun LegacyEnglishScreen(vm: AppViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val studyDate = vm.selectedDate
    val dateKey = studyDate.toString()
    val lesson = vm.lesson
    val week = vm.englishWeek
    val planActive = vm.canRecord(PlanId.ENGLISH)
    val courses = lesson.courseIds.mapNotNull { vm.repository.english.courses[it] }
    var segmentIndex by rememberSaveable(dateKey, lesson.id) { mutableIntStateOf(0) }
    var running by rememberSaveable(dateKey, lesson.id) { mutableStateOf(false) }
    // segmentIndex must stay within lesson.segments. Only the complete button changes it, and it
    // stops at lastIndex.
    val current = lesson.segments[segmentIndex]
    // The state is keyed by segment id, so changing segmentIndex resets the time, baseline and
    // start to that segment's stored progress.
    var elapsed by rememberSaveable(dateKey, lesson.id, current.id) { mutableIntStateOf(vm.segmentSeconds(current.id)) }
    val targetSeconds = current.minutes * 60
    var baselineSeconds by rememberSaveable(dateKey, lesson.id, current.id) { mutableIntStateOf(elapsed) }
    var startedAtMillis by rememberSaveable(dateKey, lesson.id, current.id) { mutableLongStateOf(0L) }
    val importCourse = remember { mutableStateOf<String?>(null) }
    val importSlot = remember { mutableStateOf<String?>(null) }
    var showAllCourses by rememberSaveable { mutableStateOf(false) }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val courseId = importCourse.value; val slot = importSlot.value
        if (uri != null && courseId != null && slot != null) vm.importMaterial(courseId, slot, uri)
    }
    val recorder = remember { AudioRecorder(context.applicationContext) }
    var recording by remember { mutableStateOf(false) }
    // The note is re-read whenever vm.revision changes.
    val note = remember(dateKey, lesson.id, vm.revision) { vm.repository.studyNote(studyDate, lesson.id) }
    // The text fields are keyed only by date and lesson, not revision. Edits survive a note
    // reload, and only the first read for these keys seeds them.
    val phrases = rememberSaveable(dateKey, lesson.id) { mutableStateOf(note.phrases) }
    val error = rememberSaveable(dateKey, lesson.id) { mutableStateOf(note.error) }
    val next = rememberSaveable(dateKey, lesson.id) { mutableStateOf(note.nextStart) }

    fun startRecording() {
        // If recorder.start throws, recording stays false.
        runCatching { recorder.start() }.onSuccess { recording = true }
    }

    fun stopRecording() {
        // Without an active recording there is nothing to stop, so lifecycle callbacks can call
        // this freely.
        if (!recording) return
        val result = recorder.stop()
        // A recording is stored only when stop returns a file and its second value.
        if (result != null) vm.saveRecording(result.first.absolutePath, result.second)
        recording = false
    }

    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) startRecording()
    }

    // While running, the elapsed time is derived from the monotonic clock rather than the tick counter.
    fun elapsedNow(): Int = if (running) elapsedStudySeconds(baselineSeconds, startedAtMillis, SystemClock.elapsedRealtime(), targetSeconds) else elapsed

    // rememberUpdatedState lets the lifecycle observer, registered once per date and lesson,
    // always call the latest closure. A plain lambda would keep the segment and note text from the
    // composition that registered it. Keyed by date and lesson, the holder of the old keys keeps
    // their last closure, which onDispose below calls once the keys change.
    val persistCurrentState = key(dateKey, lesson.id) { rememberUpdatedState {
        val seconds = elapsedNow()
        // Zero seconds writes no segment entry, but the note is saved every time. A segment
        // reaching its target is stored as COMPLETE.
        if (seconds > 0) {
            vm.repository.saveStudySegment(studyDate, lesson.id, current.id, seconds, if (seconds >= targetSeconds) TaskState.COMPLETE else TaskState.IN_PROGRESS)
        }
        vm.repository.saveStudyNote(studyDate, lesson.id, StudyNote(phrases.value, error.value, next.value))
    } }
    val persistForBackground = key(dateKey, lesson.id) { rememberUpdatedState { stopRecording(); persistCurrentState.value() } }

    // onDispose runs when the date or lesson changes or the screen leaves composition. The
    // progress for the old keys is then written one last time.
    DisposableEffect(lifecycleOwner, dateKey, lesson.id) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) persistForBackground.value()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // cancel runs before the persist call, and that persist call also invokes
            // stopRecording.
            recorder.cancel()
            persistForBackground.value()
        }
    }

    // The effect restarts whenever running or the segment changes. lastPersisted begins at the
    // value present at that moment.
    LaunchedEffect(running, dateKey, lesson.id, current.id) {
        var lastPersisted = elapsed
        while (running && elapsed < targetSeconds) {
            delay(1000)
            // Each tick recomputes the time from the clock, so late or skipped delays do not lose
            // time.
            elapsed = elapsedNow()
            // Progress is written about every 15 seconds. Resuming at 100 s gives the first save
            // at 115 s or later.
            if (elapsed - lastPersisted >= 15) {
                vm.saveSegment(current.id, elapsed, TaskState.IN_PROGRESS)
                lastPersisted = elapsed
            }
        }
        // On reaching the target the timer stops and stores exactly targetSeconds as COMPLETE.
        if (running && elapsed >= targetSeconds) {
            running = false
            vm.saveSegment(current.id, targetSeconds, TaskState.COMPLETE)
        }
    }

    LazyColumn(modifier = modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            SectionTitle("英语学习", "第${lesson.week}周 ${week.theme} · 第${lesson.planDay}学习日")
            Spacer(Modifier.height(8.dp))
        }
        item {
            PlanControl(vm, PlanId.ENGLISH) {
                // The time is frozen first, then the timer stops, the recording is saved, and
                // everything is persisted.
                elapsed = elapsedNow(); running = false; stopRecording(); persistCurrentState.value()
            }
        }
        item {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                Column(Modifier.fillMaxWidth().padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("${segmentIndex + 1} / ${lesson.segments.size}  ${current.title}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(10.dp))
                    // The remaining time is clamped at zero so a finished segment shows 00:00.
                    Text(formatSeconds((targetSeconds - elapsed).coerceAtLeast(0)), style = MaterialTheme.typography.displaySmall)
                    Spacer(Modifier.height(10.dp))
                    LinearProgressIndicator({ (elapsed.toFloat() / targetSeconds).coerceIn(0f, 1f) }, Modifier.fillMaxWidth())
                    Spacer(Modifier.height(14.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Button(onClick = {
                            if (running) {
                                // elapsedNow is read while running is still true, so the pause
                                // keeps the clock-based value.
                                elapsed = elapsedNow(); running = false
                                vm.saveSegment(current.id, elapsed, TaskState.IN_PROGRESS)
                            } else {
                                // The clock restarts from the stored time. Pausing at 300 s and
                                // resuming, after 60 s of wall time the clock gives 360.
                                baselineSeconds = elapsed
                                startedAtMillis = SystemClock.elapsedRealtime()
                                running = true
                            }
                        }, enabled = planActive) { Icon(if (running) Icons.Default.Pause else Icons.Default.PlayArrow, null); Text(if (running) "暂停计时" else "开始计时") }
                        // The segment is marked done at its full target. The index then advances
                        // unless this is the last segment. elapsed is keyed by segment id, so the
                        // next segment loads its own saved seconds.
                        OutlinedButton(onClick = {
                            running = false; elapsed = targetSeconds
                            vm.saveSegment(current.id, targetSeconds, TaskState.COMPLETE)
                            if (segmentIndex < lesson.segments.lastIndex) segmentIndex += 1
                        }, enabled = planActive, content = { Text("完成本环节") })
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(if (running) "打开课程网页后继续计时；本环节到时自动停止。" else "先点开始，再打开下方课程网页。学完返回这里记录进度。", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        item {
            // Any plan day outside 1 to 6 gets the review tip.
            val dayTip = when (lesson.planDay) {
                1 -> "听力A首学：盲听、找主旨、对照原稿，再跟读并概述。"
                2 -> "听力A复学：不看稿重听，订正练习并改编对话。"
                3 -> "听力B首学，同时完成本周阅读初读。"
                4 -> "听力B复学、脱稿复述并完成阅读练习。"
                5 -> "学习口语视频，完成本周口语任务与语法主题二。"
                6 -> "学习写作范文，列提纲、写初稿并自行检查。"
                else -> "重听本周两段听力，完成周录音并修改短文。"
            }
            InformationCard("今天的学习重点", dayTip) { Text("语法：${week.grammar}", style = MaterialTheme.typography.bodySmall) }
        }
        item {
            SectionTitle("在线课程", "直接在官网听、看、读和练习，无需预先下载资料")
            TextButton(onClick = { showAllCourses = !showAllCourses }) { Text(if (showAllCourses) "只看今天的课程" else "查看全部39门课程") }
        }
        items(if (showAllCourses) vm.repository.english.courses.values.toList() else courses, key = { it.id }) { course ->
            Card {
                Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(course.title, fontWeight = FontWeight.SemiBold)
                    Text(onlineCourseDescription(course.category), style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { openCourse(context, persistForBackground, course.title, course.sourceUrl) }) { Icon(Icons.Default.MenuBook, null); Spacer(Modifier.size(6.dp)); Text("打开课程") }
                        OutlinedButton(onClick = {
                            importCourse.value = course.id; importSlot.value = "transcript"
                            filePicker.launch(mimeForSlot("transcript"))
                        }) { Text("登记文件") }
                    }
                    Text("要下载课文或练习时，请在课程网页中使用浏览器的保存功能。", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    LocalCourseFilesColumn(persistForBackground, context, course, rememberSaveable(init = ShowLocalFilesInitializer), vm.repository.materialSlots(course.id), filePicker, importCourse, importSlot)
                }
            }
        }
        item {
            InformationCard("语法教材 · Cambridge One", "已有教材授权可在官网登录阅读和练习。付费内容仍需购买或激活。") {
                OutlinedButton(onClick = { openCourse(context, persistForBackground, "Cambridge One · 语法教材", "https://www.cambridgeone.org/home") }) { Text("打开官方系统") }
            }
        }
        item { SectionTitle("输出练习", "录音并记下今天的收获") }
        item {
            InformationCard("开口录音", "每天至少保存一段30至60秒录音。录音只保存在这部手机中。") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Button(onClick = {
                        if (recording) stopRecording()
                        else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startRecording()
                        else permission.launch(Manifest.permission.RECORD_AUDIO)
                    }, enabled = planActive) { Icon(if (recording) Icons.Default.Stop else Icons.Default.Mic, null); Text(if (recording) "停止并保存" else "开始录音") }
                    Text("今天已保存 ${vm.repository.recordings(vm.selectedDate, lesson.id).size} 条", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        item {
            InformationCard("5分钟学习记录", "写下3至5个可复用词块、1个错误和明天继续的位置。") {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(phrases.value, { phrases.value = it }, Modifier.fillMaxWidth(), label = { Text("收获词块") }, minLines = 2)
                    OutlinedTextField(error.value, { error.value = it }, Modifier.fillMaxWidth(), label = { Text("错误记录") })
                    OutlinedTextField(next.value, { next.value = it }, Modifier.fillMaxWidth(), label = { Text("明天从哪里开始") })
                    Button({ vm.saveStudyNote(StudyNote(phrases.value, error.value, next.value)) }, enabled = planActive, content = { Text("保存记录") })
                }
            }
        }
        item {
            Button(onClick = {
                elapsed = elapsedNow(); running = false; stopRecording()
                vm.saveStudyNote(StudyNote(phrases.value, error.value, next.value))
                var complete = true
                for (segment in lesson.segments) {
                    val saved = vm.segmentSeconds(segment.id)
                    // The current segment may have progressed further than what is stored.
                    val seconds = if (segment.id == current.id) maxOf(saved, elapsed) else saved
                    // A segment is complete once it has its full minutes. Saved time is capped at
                    // the target. Unfinished segments become PARTIAL, not IN_PROGRESS: 420 s of a
                    // 10-minute segment is stored as 420, PARTIAL.
                    val segmentComplete = seconds >= segment.minutes * 60
                    // The day counts as complete only if every segment is complete.
                    if (!segmentComplete) complete = false
                    vm.saveSegment(segment.id, seconds.coerceAtMost(segment.minutes * 60), if (segmentComplete) TaskState.COMPLETE else TaskState.PARTIAL)
                }
                vm.setTaskState("english-${lesson.id}", "english", if (complete) TaskState.COMPLETE else TaskState.PARTIAL)
            }, Modifier.fillMaxWidth(), enabled = planActive, content = { Text("结束今天英语学习") })
            Spacer(Modifier.height(20.dp))
        }
    }
}

private fun openCourse(
    context: Context,
    persistForBackground: State<() -> Unit>,
    title: String,
    url: String,
) {
    // Saving happens here as well as on ON_STOP, so progress is written before the browser
    // activity starts.
    persistForBackground.value()
    context.startActivity(CourseBrowserActivity.intent(context, title, url))
}

/**
 * Minutes do not wrap at 60: 125 gives "02:05" and 3725 gives "62:05".
 */
internal fun formatSeconds(seconds: Int): String = "%02d:%02d".format(seconds / 60, seconds % 60)

private fun onlineCourseDescription(category: String): String = when (category) {
    "listening" -> "在线音频 · 原稿 · 听力练习"
    "reading" -> "在线课文 · 阅读练习"
    "speaking" -> "在线视频 · 跟读句型 · 口语练习"
    "writing" -> "在线范文 · 写作提示与练习"
    else -> "官网课程与练习"
}

/**
 * An unknown slot lets the picker accept any type.
 */
private fun mimeForSlot(slot: String): String = when (slot) {
    "transcript" -> "text/*"
    "text" -> "text/*"
    "worksheet" -> "application/pdf"
    "audio" -> "audio/*"
    "video" -> "video/*"
    else -> "*/*"
}

internal fun slotLabel(slot: String): String = when (slot) {
    "transcript" -> "文字稿"
    "worksheet" -> "讲义 PDF"
    "audio" -> "音频"
    "video" -> "视频"
    "text" -> "课文"
    else -> slot
}
