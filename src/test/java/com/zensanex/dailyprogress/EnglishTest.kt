/*
 * Exercises the 英语 tab end to end under Robolectric: word study and grading, speech and stars, the
 * study timer, the self-test event log, the lesson plan's segments, notes and saved course files,
 * and legacy records opened through a FileProvider. Each test drives the Compose UI through the
 * shared helpers and then checks the state behind it through the activity's view model, the app's
 * SQLite database or its files. Time passes by idling Robolectric's main looper, and speech works
 * by giving the shadow TextToSpeech a voice and an init result.
 */
package com.zensanex.dailyprogress

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.zensanex.dailyprogress.data.AppDatabase
import com.zensanex.dailyprogress.model.TaskState
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.util.Locale
import org.junit.Assert.assertEquals
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** J4 (vocabulary plan), J5 (lesson plan) and J6 (legacy records) on 英语. */
@RunWith(RobolectricTestRunner::class)
class EnglishTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val today = LocalDate.now()

    /**
     * show() scrolls the 单词查询 field into view, and clearing it first keeps the previous word from
     * being appended to the new one.
     */
    private fun find(word: String) {
        rule.show("单词查询").performTextClearance()
        rule.onNodeWithText("单词查询").performTextInput(word)
    }

    @Test
    fun vocabularyPlanStudiesGradesSpeaksAndTimes() {
        rule.tab("英语")
        find("abandon")
        rule.button("abandon  /əˈbændən/", "学过").performClick()
        // One 学过 sets the studied count to 1 of 46 words and the 累计记录 count to 1.
        rule.show("已学 1 / 46 词 · 累计记录 1 次")
        find("ability")
        rule.button("ability  /əˈbɪləti/", "记住了").performClick()
        find("absorb")
        rule.button("absorb  /əbˈzɔːrb/", "忘了").performClick()
        // Grading with 记住了 and 忘了 raises the studied count to 3 but leaves 累计记录 at 1, so here only
        // 学过 added a record.
        rule.show("已学 3 / 46 词 · 累计记录 1 次")
        // 旧词复习 lists the forgotten word at once, before the studied one.
        rule.onNodeWithText("单词查询").performTextClearance()
        // dueWords takes every word with its study count and returns two ids, the same two that 进度
        // later reports as 待复习 2 词; the word graded 记住了 is not among them.
        assertEquals(listOf("w003", "w001"), rule.vm.repository.vocabulary.dueWords(rule.vm.repository.vocabulary.words(), rule.vm.repository.vocabulary.studyCounts()))
        rule.button("absorb  /əbˈzɔːrb/", "忘了").assertExists()

        // Registers a high-quality US-English voice that needs no network connection (the false
        // argument), so the fresh check started by 重新检测 reports an offline English voice.
        ShadowTextToSpeech.addVoice(Voice("en-us-x", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        rule.show("重新检测").performClick()
        // The host's engine answers the app's TextToSpeech.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        rule.show("系统报告：可用离线英文声音")
        find("abandon")
        rule.button("abandon  /əˈbændən/", "朗读").performClick()
        // 朗读 speaks the word's example sentence, not the bare word, and stores that sentence's id
        // as the resume point.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals("She refused to abandon the plan after one bad week.", tts.lastSpokenText)
        assertEquals("s001", rule.vm.repository.vocabulary.resumeSentenceId)
        // The icon's content description switches from 收藏 to 取消收藏 once the sentence is starred,
        // and the stored set of starred ids follows each click.
        rule.onNodeWithContentDescription("收藏").performClick()
        assertEquals(setOf("s001"), rule.vm.repository.vocabulary.stars())
        rule.onNodeWithContentDescription("取消收藏").performClick()
        assertEquals(emptySet<String>(), rule.vm.repository.vocabulary.stars())

        rule.show("开始计时").performClick()
        // Idling the main looper for 75 seconds runs the timer, so after the pause the screen
        // shows 01:15 as minutes and seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(75))
        rule.show("暂停计时").performClick()
        rule.show("本阶段今天计时 01:15")
        rule.tab("进度")
        // The same 75 seconds appear here rounded down to 1 whole minute for the week.
        rule.show("累计记录 1 次 · 复习稳定 0 词\n待复习 2 词 · 本周英语计时 1 分钟")
        rule.tab("今日")
        rule.onNodeWithText("已学 3 / 46 词 · 累计记录 1 次").assertExists()
    }

    /**
     * A word studied under 新词例句 is graded in the 遮挡自测 phase once before and once after 显示答案, which
     * writes two vocab_event rows whose answer_shown values are 0 and then 1.
     */
    @Test
    fun selfTestCoversAnswersOfWordsStudiedInAnotherPhase() {
        rule.tab("英语")
        rule.show("新词例句").performClick()
        rule.button("accompany  /əˈkʌmpəni/", "学过").performClick()
        rule.show("遮挡自测").performClick()
        rule.show("考研核心 · 第3页 · 学过1次\n释义已遮挡")
        rule.button("accompany  /əˈkʌmpəni/", "记住了").performClick()
        rule.button("accompany  /əˈkʌmpəni/", "显示答案").performClick()
        rule.button("accompany  /əˈkʌmpəni/", "记住了").performClick()
        // Reads the rows for w006 in insertion order straight from SQLite. The sequence stops when
        // moveToNext returns false, and use() closes the cursor.
        val events = AppDatabase(rule.activity).readableDatabase.rawQuery("SELECT answer_shown FROM vocab_event WHERE word_id=? ORDER BY id", arrayOf("w006"))
        assertEquals(listOf(0, 1), events.use { generateSequence { if (it.moveToNext()) it.getInt(0) else null }.toList() })
    }

    /**
     * Starts the 日常英语 lesson plan and checks a finished segment, a saved note, a course file
     * written to internal storage, the day's task state, and a note saved when the selected date
     * changes.
     */
    @Test
    fun lessonPlanStoresSegmentsNotesAndCourses() {
        rule.tab("英语")
        rule.show("打开课程计划").performClick()
        rule.startPlan("日常英语")
        rule.show("完成本环节").performClick()
        val repo = rule.vm.repository
        // 完成本环节 finishes the blind segment of lesson en-w1-d1 for today, storing COMPLETE and 600
        // seconds.
        assertEquals(TaskState.COMPLETE, repo.studyState(today, "en-w1-d1", "blind"))
        assertEquals(600, repo.studySeconds(today, "en-w1-d1", "blind"))
        rule.show("收获词块").performTextInput("on the way")
        rule.onNodeWithText("on the way").assertExists()
        rule.show("保存记录").performClick()
        assertEquals("on the way", repo.studyNote(today, "en-w1-d1").phrases)
        rule.button("Listening: At the café", "保存到本机").performClick()
        // 保存到本机 writes the course as JSON under files/courses. The test checks its source address
        // and that the third asset slot, index 2, is audio.
        val saved = JSONObject(File(rule.activity.filesDir, "courses/listening-01.json").readText())
        assertEquals("https://learnenglish.britishcouncil.org/skills/listening/a2-listening", saved.getString("source_url"))
        assertEquals("audio", saved.getJSONArray("asset_slots").getJSONObject(2).getString("slot"))
        rule.show("结束今天英语学习").performClick()
        // The day is ended with only one segment done, so the English task for the lesson is
        // PARTIAL.
        assertEquals(TaskState.PARTIAL, repo.taskState(today, "english-en-w1-d1"))
        // An edit not yet saved is written for its own day when the date changes under the screen.
        rule.show("明天从哪里开始").performTextInput("page 2")
        // The date is selected on the UI thread, as the screen would do it, and waitForIdle lets
        // the pending text be written before it is read back under today's date.
        rule.runOnUiThread { rule.vm.selectDate(today.minusDays(1)) }
        rule.waitForIdle()
        assertEquals("page 2", repo.studyNote(today, "en-w1-d1").nextStart)
    }

    @Test
    fun legacyRecordsListAndOpenThroughTheFileProvider() {
        // Empties FileProvider's static root cache so the content URI is built from this test's
        // files folder.
        forgetFileProviderRoots()
        val source = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "notes.txt").apply { writeText("notes") }
        // Imports a cache file as listening-01's transcript material and saves a 600-second blind
        // segment, so that today has a legacy record to list.
        rule.vm.importMaterial("listening-01", "transcript", Uri.fromFile(source))
        rule.vm.repository.saveStudySegment(today, "en-w1-d1", "blind", 600, TaskState.COMPLETE)
        rule.tab("英语")
        // The 600 seconds show as 10 minutes, and the phrase, error and resume fields are empty.
        rule.show("$today · en-w1-d1\n10 分钟 · 录音 0 条\n词块：\n错误：\n继续位置：", )
        rule.button("旧版学习记录", "material").performClick()
        // Opening the material starts an ACTION_VIEW intent whose content URI goes through the
        // app's fileprovider authority under materials/listening-01, with the generic binary MIME
        // type.
        val opened = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("content://com.zensanex.dailyprogress.fileprovider/materials/listening-01/transcript_material", opened.data.toString())
        assertEquals("application/octet-stream", opened.type)
    }
}
