package com.zensanex.dailyprogress

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** J1: the app's start. Also the README's start command: it saves a screenshot of the first screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xxhdpi")
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTodayAndSavesScreenshot() {
        val header = LocalDate.now().format(DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.CHINA))
        rule.onNodeWithText(header).assertIsDisplayed()
        rule.onNodeWithText("英语 · 总词汇计划").assertIsDisplayed()
        rule.onNodeWithText("健身与饮食 · 未开始").assertIsDisplayed()
        rule.onNodeWithText("2027考研 · 未开始").assertExists()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/start.png").absoluteFile
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of the first screen: $file")
    }

    @Test
    fun sectionsShowAndSectionAndDateSurviveRecreation() {
        val titles = mapOf("英语" to "英语 · 总词汇计划", "考研" to "2027考研 · 中大MTA", "训练" to "力量训练A · 全身推拉",
            "饮食" to "今日饮食", "进度" to "本周进度", "今日" to "回到今天")
        titles.forEach { (tab, title) -> rule.tab(tab); rule.onNodeWithText(title).assertExists() }
        rule.previousDay()
        rule.tab("考研")
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("2027考研 · 中大MTA").assertExists()
        rule.tab("今日")
        val yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.CHINA))
        rule.onNodeWithText(yesterday).assertIsDisplayed()
    }
}
