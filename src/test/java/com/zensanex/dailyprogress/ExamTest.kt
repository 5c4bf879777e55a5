/*
 * Walks the 考研 tab after the 2027考研 plan is started: a study block takes minutes typed by hand,
 * the daily review note is saved, and the route, books and stages views are opened before the
 * weekly total on 进度 is checked. Block state, seconds and the note are read back from the
 * repository under lesson exam-d01 for today.
 */
package com.zensanex.dailyprogress

import android.content.ComponentName
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zensanex.dailyprogress.model.TaskState
import com.zensanex.dailyprogress.web.CourseBrowserActivity
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J7: the exam day's blocks, review note, route, books and stages. */
@RunWith(RobolectricTestRunner::class)
class ExamTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun blocksStoreSecondsAndListsOpenMaterials() {
        rule.tab("考研")
        rule.startPlan("2027考研")
        val block = "数学 · 整式与分式 · 60分钟"
        rule.button(block, "实际学习分钟").performTextInput("45")
        rule.button(block, "完成").performClick()
        val repo = rule.vm.repository
        val today = LocalDate.now()
        // The 45 minutes typed into the block are stored as seconds: 45 × 60 = 2700.
        assertEquals(2700, repo.studySeconds(today, "exam-d01", "exam-math"))
        assertEquals(TaskState.COMPLETE, repo.studyState(today, "exam-d01", "exam-math"))
        rule.button("每日复盘与模考成绩", "管综／英二成绩或最优句").performTextInput("管综 150")
        // The typed score is found again as a node in the same card, which shows the field kept
        // the text before 标记完成 saved it.
        rule.button("每日复盘与模考成绩", "管综 150").assertExists()
        rule.button("每日复盘与模考成绩", "标记完成").performClick()
        assertEquals("管综 150", repo.studyNote(today, "exam-d01").phrases)
        // Three of four blocks untouched: the day is partly done.
        assertEquals(TaskState.PARTIAL, repo.taskState(today, "exam-exam-d01"))

        rule.show("路线").performClick()
        rule.show("中国研究生招生信息网")
        rule.show("教材").performClick()
        rule.button("英语二考试大纲", "资料").performClick()
        // A book's 资料 button starts the app's own CourseBrowserActivity, which the test checks by
        // its component name.
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(ComponentName(rule.activity, CourseBrowserActivity::class.java), started.component)
        rule.show("阶段").performClick()
        rule.show("第10周 · 考前调整")

        rule.tab("进度")
        // The week's 45 minutes count towards 考研, and none of them fall under 英语二／复试英语.
        rule.onNodeWithText("本周记录 45 分钟，其中英语二／复试英语 0 分钟。计入考研，不重复计入日常英语。").assertExists()
    }
}
