package com.zensanex.dailyprogress

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.zensanex.dailyprogress.reminder.ReminderScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J11: reminders in the settings dialog. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun openSettings() = rule.onNodeWithContentDescription("设置").performClick()

    /** The switch of the third rule, 加餐. */
    private fun snackSwitch() = rule.onAllNodes(isToggleable())[2]

    @Test
    fun rulesAreEditedSavedAndTested() {
        val app = rule.activity.application
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Only the english rule is scheduled while no plan runs, and it is off by default.
        assertEquals(0, alarms.scheduledAlarms.size)
        rule.startPlan("健身与饮食")
        val fitnessAlarms = alarms.scheduledAlarms.size
        openSettings()
        rule.onNodeWithText("加餐").performScrollTo()
        rule.onNodeWithText("16:30").assertExists()
        snackSwitch().performScrollTo().performClick()
        rule.onNodeWithText("恢复默认").performScrollTo().performClick()
        snackSwitch().performScrollTo().performClick()
        rule.onNodeWithText("保存").performClick()
        assertTrue(ReminderScheduler.rules(app).first { it.key == "snack" }.enabled)
        assertEquals(fitnessAlarms + 1, alarms.scheduledAlarms.size)

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        notifications.setNotificationsEnabled(false)
        openSettings()
        rule.onNodeWithText("申请通知权限").performScrollTo().performClick()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.onNodeWithText("测试提醒").performScrollTo().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("测试提醒"), notifications.allNotifications.map { it.extras.getString("android.title") })
        assertEquals("english", notifications.allNotifications.single().channelId)
    }
}
