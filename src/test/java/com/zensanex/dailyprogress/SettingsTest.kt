/*
 * Drives the reminder settings dialog from MainActivity: a rule's switch and time are edited and
 * saved, the result is read back through ReminderScheduler and counted in the shadow AlarmManager,
 * and then the permission request and the test button are checked. The 健身与饮食 plan is started
 * first, and the alarm count at that point is the baseline the saved rule adds to.
 */
package com.zensanex.dailyprogress

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.zensanex.dailyprogress.model.ReminderRule
import com.zensanex.dailyprogress.reminder.ReminderScheduler
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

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
        // Turning the snack on and then pressing 恢复默认 leaves it off, which shows that restoring
        // defaults drops the unsaved toggle.
        snackSwitch().performScrollTo().performClick()
        rule.onNodeWithText("恢复默认").performScrollTo().performClick()
        snackSwitch().assertIsOff()
        // 16:30 is the snack's current time; clicking it opens a platform TimePickerDialog, where
        // updateTime and the positive button set 17:05 as a user would.
        rule.onNodeWithText("16:30").performScrollTo().performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(17, 5); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        snackSwitch().performScrollTo().performClick()
        rule.onNodeWithText("保存").performClick()
        // The saved rule keeps its key and label, takes the new time 17:05, runs on all seven
        // weekdays and is enabled.
        assertEquals(ReminderRule("snack", "加餐", 17, 5, (1..7).toSet(), enabled = true), ReminderScheduler.rules(app).first { it.key == "snack" })
        // Enabling that one rule adds exactly one alarm to the fitness plan's count.
        assertEquals(fitnessAlarms + 1, alarms.scheduledAlarms.size)

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // With notifications reported as off, the dialog shows 申请通知权限, whose request asks for
        // POST_NOTIFICATIONS alone.
        notifications.setNotificationsEnabled(false)
        openSettings()
        rule.onNodeWithText("申请通知权限").performScrollTo().performClick()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.onNodeWithText("测试提醒").performScrollTo().performClick()
        // Idling the main looper lets the test notification be posted before the notifications are
        // counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("测试提醒"), notifications.allNotifications.map { it.extras.getString("android.title") })
        assertEquals("english", notifications.allNotifications.single().channelId)
    }
}
