package com.zensanex.dailyprogress

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zensanex.dailyprogress.web.CourseBrowserActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J13: the in-app browser for course pages. */
@RunWith(RobolectricTestRunner::class)
class CourseBrowserTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun open(url: String) = ActivityScenario.launch<CourseBrowserActivity>(CourseBrowserActivity.intent(context, "课程", url))

    @Test
    fun httpsLoadsRejectedShowsErrorAndPdfIsOffered() {
        open("https://learnenglish.britishcouncil.org/skills/listening/a2-listening").onActivity { activity ->
            val webView = shadowOf(activity.window.decorView.findViewWithTag<android.webkit.WebView>(null)
                ?: allWebViews(activity.window.decorView).single())
            assertEquals("https://learnenglish.britishcouncil.org/skills/listening/a2-listening", webView.lastLoadedUrl)
        }
        open("http://example.com/lesson").use {
            rule.onNodeWithText("这个链接无法打开。在线课程只支持有效的 HTTPS 网页地址。").assertExists()
        }
        open("https://example.com/files/unit1.PDF").use { scenario ->
            rule.onNodeWithText("打开系统浏览器").assertExists()
            rule.onNodeWithText("打开").performClick()
            scenario.onActivity { activity ->
                val started = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, started.action)
                assertEquals("https://example.com/files/unit1.PDF", started.dataString)
            }
        }
    }

    private fun allWebViews(view: android.view.View): List<android.webkit.WebView> = when (view) {
        is android.webkit.WebView -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { allWebViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
