/*
 * Robolectric Compose tests that drive MainActivity through the fitness-and-diet plan and the 2027
 * exam plan, act on today's task rows and plan cards, and check each result both on screen and
 * through the repository behind rule.vm. Every test starts both plans through the UI first. The
 * expected times and task ids depend on which plan day is today, and the finished-plan test writes
 * progress straight to repository.plans before it taps.
 */
package com.zensanex.dailyprogress

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zensanex.dailyprogress.learning.PlanId
import com.zensanex.dailyprogress.learning.PlanProgress
import com.zensanex.dailyprogress.learning.PlanStatus
import com.zensanex.dailyprogress.model.TaskState
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J2 (Today's tasks) and J3 (plans). */
@RunWith(RobolectricTestRunner::class)
class TodayAndPlansTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Set when the test instance is built; every repository read below is keyed by this date.
     */
    private val today = LocalDate.now()

    /**
     * The fitness plan is started before the exam plan, and all three tests need both plans
     * running.
     */
    private fun startBothPlans() {
        rule.startPlan("健身与饮食")
        rule.startPlan("2027考研")
    }

    @Test
    fun tasksOfRunningPlansCompleteAndAbandon() {
        startBothPlans()
        val repo = rule.vm.repository
        // Plan day 1 is a workout day (strength-A); tasks are sorted by time.
        assertEquals(listOf("07:30", "12:30", "16:30", "18:30", "19:00", "19:45"), repo.todayTasks(today).map { it.time })
        // Breakfast is a meal task, so its state is read with mealState under the meal id
        // d1-breakfast rather than with taskState, and the row's button then reads 已完成.
        rule.button("07:30  早餐", "完成").performClick()
        assertEquals(TaskState.COMPLETE, repo.mealState(today, "d1-breakfast"))
        rule.button("07:30  早餐", "已完成").assertExists()
        // 放弃 stores SKIPPED against the workout's task id; the row stays in the list.
        rule.button("18:30  力量训练A · 全身推拉", "放弃").performClick()
        assertEquals(TaskState.SKIPPED, repo.taskState(today, "workout-strength-A"))
        rule.button("19:45  考研 · 中大MTA", "完成").performClick()
        assertEquals(TaskState.COMPLETE, repo.taskState(today, "exam-exam-d01"))
        rule.tab("饮食")
        // Only the breakfast counts toward the four meals; the skipped workout and the completed
        // exam task do not change the meal count.
        rule.show("已记录 1 / 4 餐")
        // The day's totals here equal the single completed breakfast: about 560 kcal and 34 g of
        // protein.
        rule.onNodeWithText("约560千卡 · 蛋白质34克").assertExists()
        rule.button("早餐 07:30 · 燕麦鸡蛋早餐", "已完成").assertExists()
    }

    @Test
    fun recordingAdvancesPausesAndIsRefusedOffToday() {
        startBothPlans()
        // Recording a plan day takes two taps: the card's button, then the confirm button in the
        // dialog.
        rule.button("健身与饮食 · 进行中", "记录完成今天计划").performClick()
        rule.onNodeWithText("确认完成").performClick()
                // The count becomes 1 and the status stays RUNNING, which moves today to plan day
                // 2.
                assertEquals(PlanProgress(PlanStatus.RUNNING, 1), rule.vm.planProgress(PlanId.FITNESS))
        // Plan day 2 is a walking day: 25 minutes in week 1.
        rule.button((if (today.dayOfWeek.value >= 6) "17:30" else "18:30") + "  快走", "完成").performClick()
        assertEquals(TaskState.COMPLETE, rule.vm.repository.taskState(today, "walk"))
        // Pausing changes the card's title to 已暂停, and that card's record button is then disabled.
        rule.button("健身与饮食 · 进行中", "暂停计划").performClick()
                rule.button("健身与饮食 · 已暂停", "记录完成今天计划").assertIsNotEnabled()
        // Moves the shown day back by one. The exam plan is still running, yet completing its task
        // on a past day is refused with a prompt to return to today.
        rule.previousDay()
        rule.button("19:45  考研 · 中大MTA", "完成").performClick()
        rule.onNodeWithText("请回到今天并开始／继续2027考研计划").assertExists()
    }

    @Test
    fun finishedExamPlanOffersRepeatReview() {
        startBothPlans()
        // Writes progress 69 straight to the repository, as if 69 days had already been recorded,
        // so the next recording ends the plan.
        rule.vm.repository.plans.save(PlanId.EXAM, PlanProgress(PlanStatus.RUNNING, 69))
        rule.tab("考研")
        rule.button("2027考研 · 进行中", "记录完成今天计划").performClick()
        rule.onNodeWithText("确认完成").performClick()
                // After that recording the card reads 已结束; 重复复习 sets the plan running again at 69
                // instead of resetting its count.
                rule.button("2027考研 · 已结束", "重复复习").performClick()
        assertEquals(PlanProgress(PlanStatus.RUNNING, 69), rule.vm.planProgress(PlanId.EXAM))
    }
}
