/*
 * Drives the 饮食 tab of MainActivity under Robolectric after starting the 健身与饮食 plan. One meal is
 * completed, one skipped and one recorded with edited values, and the test checks both the
 * repository behind the activity's view model and the totals the screen shows.
 */
package com.zensanex.dailyprogress

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.zensanex.dailyprogress.model.NutritionTotal
import com.zensanex.dailyprogress.model.TaskState
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J9: meals of the plan weekday, completed, skipped or recorded as eaten. */
@RunWith(RobolectricTestRunner::class)
class DietTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun mealsAreLoggedAndTotalled() {
        rule.tab("饮食")
        rule.startPlan("健身与饮食")
        val repo = rule.vm.repository
        val today = LocalDate.now()
        rule.button("早餐 07:30 · 燕麦鸡蛋早餐", "按计划完成").performClick()
        rule.button("加餐 16:30 · 酸奶坚果", "跳过").performClick()
        // The repository is read directly, by today's date and the snack's meal id, rather than
        // through the screen.
        assertEquals(TaskState.SKIPPED, repo.mealState(today, "d1-snack"))
        rule.button("午餐 12:30 · 鸡胸肉饭", "记录实际").performClick()
        rule.onNodeWithText("热量（千卡）").performTextClearance()
        rule.onNodeWithText("热量（千卡）").performTextInput("800")
        rule.onNodeWithText("蛋白质（克）").performTextClearance()
        rule.onNodeWithText("保存").performClick()
        // A meal recorded with changed values counts as PARTIAL, and the cleared protein field
        // shows up as the estimated flag, which is true, and as 部分估计 on screen.
        assertEquals(TaskState.PARTIAL, repo.mealState(today, "d1-lunch"))
        // The count of 2 covers the completed breakfast and the recorded lunch but not the skipped
        // snack, matching 已记录 2 / 4 餐.
        assertEquals(NutritionTotal(1360.0, 34.0, 2, true), repo.dailyMealTotals(today))
        rule.show("已记录 2 / 4 餐")
        rule.onNodeWithText("约1360千卡 · 蛋白质34克 · 部分估计").assertExists()
    }
}
