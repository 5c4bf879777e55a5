/*
 * Robolectric Compose tests of the 训练 tab. The first test records one counted set and one timed
 * set, checks the workout_set rows with direct SQL, and then completes the workout. The second
 * test saves plan progress straight to the repository to reach week 3, checks that the formal sets
 * are shown, then moves to the next day, a walk day, and skips the walk. Task states are read back
 * through the repository, keyed by today's date.
 */
package com.zensanex.dailyprogress

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zensanex.dailyprogress.data.AppDatabase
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

/** J8: walk days, workout days, sets and 完成训练. */
@RunWith(RobolectricTestRunner::class)
class WorkoutTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val today = LocalDate.now()

    /**
     * Returns the first workout_set row for today and the given exercise, or null if there is
     * none. Dates are matched as LocalDate's ISO text, and a NULL column comes back as null from
     * getString.
     */
    private fun setRow(exercise: String) = AppDatabase(rule.activity).readableDatabase.rawQuery(
        "SELECT set_index, weight_kg_each, reps_left, seconds_left, rir FROM workout_set WHERE date=? AND exercise_id=?",
        arrayOf(today.toString(), exercise),
    ).use { if (it.moveToFirst()) listOf(it.getInt(0), it.getString(1), it.getString(2), it.getString(3), it.getInt(4)) else null }

    @Test
    fun setsAreRecordedAndTheWorkoutCompletes() {
        // The 训练 tab is opened before the plan is started, so the session appears without further
        // navigation.
        rule.tab("训练")
        rule.startPlan("健身与饮食")
        rule.onNodeWithText("力量训练A · 全身推拉").assertExists()
        rule.button("高脚杯深蹲", "每只公斤").performTextInput("12.5")
        rule.button("高脚杯深蹲", "次数").performTextInput("10")
        rule.button("高脚杯深蹲", "余力次").performTextInput("3")
        rule.button("高脚杯深蹲", "记录").performClick()
        // Weight, reps and seconds are stored as text: 12.5 stays the string 12.5, and a set
        // without seconds has NULL there.
        assertEquals(listOf(1, "12.5", "10", null, 3), setRow("goblet-squat"))
        // A timed exercise stores its count as seconds.
        rule.button("平板支撑", "秒数", 1).performTextInput("30")
        rule.button("平板支撑", "余力次", 1).performTextInput("2")
        rule.button("平板支撑", "记录", 1).performClick()
        // The plank row has no weight and no reps; its 30 is stored in seconds_left, and its
        // set_index is 2.
        assertEquals(listOf(2, null, null, "30", 2), setRow("plank"))
        rule.show("完成训练").performClick()
        // Completing the training marks the same workout-strength-A task that appears in today's
        // task list.
        assertEquals(TaskState.COMPLETE, rule.vm.repository.taskState(today, "workout-strength-A"))
    }

    @Test
    fun weekThreeUsesFormalSetsAndWalkDaysShowTheWalk() {
        val plans = rule.vm.repository.plans
        // 14 recorded days put today on plan day 15, the first day of week 3.
        plans.save(PlanId.FITNESS, PlanProgress(PlanStatus.RUNNING, 14))
        rule.tab("训练")
        // Week 3, plan Monday: formal sets, 3 for the goblet squat (2 in weeks 1 and 2).
        rule.button("高脚杯深蹲", "第3组").assertExists()
        // Progress 15 moves today to the next plan day, a walk day; the walk there lasts 40
        // minutes, against 25 in week 1.
        plans.save(PlanId.FITNESS, PlanProgress(PlanStatus.RUNNING, 15))
        // The test leaves the 训练 tab and opens it again after the direct save, so the tab is shown
        // again with the new progress.
        rule.tab("今日")
        rule.tab("训练")
        rule.button("快走 40 分钟", "跳过").performClick()
        // The walk's 跳过 button stores SKIPPED under the plain task id walk.
        assertEquals(TaskState.SKIPPED, rule.vm.repository.taskState(today, "walk"))
    }
}
