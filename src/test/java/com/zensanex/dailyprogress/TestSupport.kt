package com.zensanex.dailyprogress

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The activity's own view model, as the screens use it. */
val AppRule.vm: AppViewModel get() = ViewModelProvider(activity)[AppViewModel::class.java]

/** Scrolls the screen's list until a node with this text is composed, and returns it. */
fun AppRule.show(text: String): SemanticsNodeInteraction {
    onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
    return onNodeWithText(text).performScrollTo()
}

/**
 * The node labelled label (a button, a field or a text) in the card that holds cardText, scrolled into
 * view; a snackbar over it is let go first.
 */
fun AppRule.button(cardText: String, label: String, index: Int = 0): SemanticsNodeInteraction {
    mainClock.advanceTimeBy(5_000)
    val matcher = hasText(label) and hasParent(hasAnyChild(hasText(cardText)))
    onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher)
    return onAllNodes(matcher)[index].performScrollTo()
}

fun AppRule.tab(label: String) = onNode(hasText(label) and hasParent(hasAnyChild(hasText("进度")))).performClick()

/** The ‹ beside the date header of 今日. */
fun AppRule.previousDay() = show("回到今天").let { _ -> onAllNodes(hasClickAction() and hasParent(hasAnyChild(hasText("回到今天"))))[0].performClick() }

/** Starts a plan from the PlanControl titled "<plan> · 未开始". */
fun AppRule.startPlan(plan: String) = button("$plan · 未开始", "开始计划").performClick()

/**
 * FileProvider keeps its roots in a static cache, which outlives Robolectric's per-test data folders
 * within one run; each test that shares files starts from an empty cache, as a new process would.
 */
fun forgetFileProviderRoots() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
