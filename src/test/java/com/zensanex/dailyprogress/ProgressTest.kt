/*
 * Opens the 进度 tab, saves a weight of 70.46 kg and a waist of 80 cm through the measurement
 * dialog, and checks the summary. The weekly average over the single day shows one decimal, 70.5,
 * and the waist shows as 80.0.
 */
package com.zensanex.dailyprogress

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J10: the week's progress and the measurement dialog. */
@RunWith(RobolectricTestRunner::class)
class ProgressTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun measurementIsSavedAndSummarised() {
        rule.tab("进度")
        rule.show("饮食记录")
        rule.show("记录体重／腰围").performClick()
        rule.onNodeWithText("体重（公斤）").performTextInput("70.46")
        rule.onNodeWithText("腰围（厘米）").performTextInput("80")
        rule.onNodeWithText("保存").performClick()
        rule.show("周平均 70.5公斤（1天）\n最近腰围 80.0厘米").assertExists()
    }
}
