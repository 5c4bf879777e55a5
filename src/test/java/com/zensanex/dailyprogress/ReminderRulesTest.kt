/*
 * Tests ReminderScheduler and ReminderReceiver directly against the application context, while
 * Robolectric's shadow AlarmManager and NotificationManager record what gets scheduled and posted.
 * Rules are saved and read back, the next trigger is computed in the Asia/Shanghai zone, and the
 * plans running in PlanStore decide which rule keys may fire. Notification permission is granted
 * before each test so that the receiver can post.
 */
package com.zensanex.dailyprogress

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.zensanex.dailyprogress.data.PlanStore
import com.zensanex.dailyprogress.learning.PlanId
import com.zensanex.dailyprogress.learning.PlanProgress
import com.zensanex.dailyprogress.learning.PlanStatus
import com.zensanex.dailyprogress.model.ReminderRule
import com.zensanex.dailyprogress.reminder.ReminderReceiver
import com.zensanex.dailyprogress.reminder.ReminderScheduler
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Read after each call to count the alarms scheduled and the notifications posted so far.
     */
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * A fixed zone makes each expected local time convert to the same epoch instant wherever the
     * tests run.
     */
    private val zone = ZoneId.of("Asia/Shanghai")

    @Before
    fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Marks a plan RUNNING at index 0 in PlanStore, which is where the scheduler's gating reads
     * plan state.
     */
    private fun run(plan: PlanId) = PlanStore(app).save(plan, PlanProgress(PlanStatus.RUNNING, 0))

    @Test
    fun rulesAreSavedAndReadBack() {
        // Disables lunch and moves it to 11:45; the whole list has to come back equal, so every
        // field of every rule survives the round trip.
        val edited = ReminderScheduler.defaultRules().map { if (it.key == "lunch") it.copy(hour = 11, minute = 45, enabled = false) else it }
        ReminderScheduler.saveRules(app, edited)
        assertEquals(edited, ReminderScheduler.rules(app))
    }

    @Test
    fun nextAlarmIsStrictlyLaterAndOnARuleWeekday() {
        val weekdays = ReminderRule("english", "词汇", 18, 30, setOf(1, 2, 3, 4, 5), enabled = true)
        // Saturday 18:40 → Monday 18:30.
        ReminderScheduler.scheduleNext(app, weekdays, ZonedDateTime.of(2026, 12, 19, 18, 40, 0, 0, zone))
        // peekNextScheduledAlarm gives the earliest pending alarm, whose trigger time in epoch
        // milliseconds is compared with the expected local time converted through the zone.
        assertEquals(ZonedDateTime.of(2026, 12, 21, 18, 30, 0, 0, zone).toInstant().toEpochMilli(), alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        // Exactly at the rule's time → the next day.
        val daily = weekdays.copy(hour = 19, weekdays = (1..7).toSet())
        ReminderScheduler.scheduleNext(app, daily, ZonedDateTime.of(2026, 12, 17, 19, 30, 0, 0, zone))
        assertEquals(ZonedDateTime.of(2026, 12, 18, 19, 30, 0, 0, zone).toInstant().toEpochMilli(), alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    }

    @Test
    fun plansGateReminders() {
        // With no plan running, only english is allowed; the exam and meal keys are held back.
        assertEquals(listOf(true, false, false), listOf("english", "exam_morning", "breakfast").map { ReminderScheduler.planAllows(app, it) })
        run(PlanId.EXAM)
        // Running the exam plan allows the exam keys, but dinner stays gated.
        assertEquals(listOf(true, false), listOf("exam_evening", "dinner").map { ReminderScheduler.planAllows(app, it) })
        ReminderScheduler.scheduleAll(app)
        // exam_morning and exam_evening: the english rule is off by default.
        assertEquals(2, alarms.scheduledAlarms.size)
    }

    /**
     * Calls onReceive directly with the rule_key and label extras the receiver reads, with no
     * alarm firing.
     */
    private fun receive(key: String, label: String) = ReminderReceiver().onReceive(app,
        Intent(app, ReminderReceiver::class.java).putExtra("rule_key", key).putExtra("label", label))

    @Test
    fun receiverPostsOnTheKeysChannelAndReschedulesWhilePlansAllow() {
        // With no plan running, a breakfast alarm posts nothing and schedules no next alarm.
        receive("breakfast", "早餐")
        assertEquals(0, notifications.allNotifications.size)
        assertNull(alarms.peekNextScheduledAlarm())
        run(PlanId.FITNESS)
        run(PlanId.EXAM)
        receive("breakfast", "早餐")
        receive("activity_weekday", "今天的运动")
        receive("exam_morning", "考研英语二 · 晨读")
        // The titles map to the channels meals, activity and english, so the exam morning reminder
        // shares the english channel.
        assertEquals(mapOf("早餐" to "meals", "今天的运动" to "activity", "考研英语二 · 晨读" to "english"),
            notifications.allNotifications.associate { it.extras.getString("android.title") to it.channelId })
        // Each of the three keys received scheduled one next alarm.
        assertEquals(3, alarms.scheduledAlarms.size)
        // Disabled by default: nothing.
        receive("snack", "加餐")
        assertEquals(3, notifications.allNotifications.size)
        // The lunch key with this label posts a notification but adds no alarm, so the alarm count
        // stays at 3.
        receive("lunch", "测试提醒")
        assertEquals(4, notifications.allNotifications.size)
        assertEquals(3, alarms.scheduledAlarms.size)
    }
}
