/*
 * Builds reminder rules from built-in defaults overlaid with hour, minute and enabled values saved
 * in shared preferences, and turns them into one-shot AlarmManager alarms that broadcast to
 * ReminderReceiver. scheduleAll first cancels the pending alarm of every default key, then
 * schedules the next occurrence of each enabled rule whose plan allows it. Each alarm fires once,
 * so a later occurrence needs another scheduleNext call. Alarms are identified by the rule key's
 * hashCode as request code, which is how cancel and scheduleNext reach the same PendingIntent.
 */
package com.zensanex.dailyprogress.reminder

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.zensanex.dailyprogress.data.PlanStore
import com.zensanex.dailyprogress.learning.PlanId
import com.zensanex.dailyprogress.learning.PlanStatus
import com.zensanex.dailyprogress.model.ReminderRule
import java.time.ZonedDateTime

/**
 * Schedules reminders through AlarmManager alarms (setAndAllowWhileIdle).
 * Each fire triggers ReminderReceiver.
 */
object ReminderScheduler {
    const val CHANNEL_MEALS = "meals"
    const val CHANNEL_ENGLISH = "english"
    /** Training and athletic events share one channel. */
    const val CHANNEL_ACTIVITY = "activity"

    /**
     * Weekdays use ISO numbering, 1 = Monday to 7 = Sunday, matching DayOfWeek.value in
     * scheduleNext. Keys prefix the stored preferences and seed alarm request codes, so renaming
     * one orphans its saved settings and its earlier alarm.
     */
    fun defaultRules(): List<ReminderRule> = listOf(
        ReminderRule("breakfast", "早餐", 7, 30, setOf(1, 2, 3, 4, 5, 6, 7), enabled = true),
        ReminderRule("lunch", "午餐", 12, 30, setOf(1, 2, 3, 4, 5, 6, 7), enabled = true),
        ReminderRule("snack", "加餐", 16, 30, setOf(1, 2, 3, 4, 5, 6, 7), enabled = false),
        ReminderRule("activity_weekday", "今天的运动", 18, 30, setOf(1, 2, 3, 4, 5), enabled = true),
        ReminderRule("activity_weekend", "今天的运动", 17, 30, setOf(6, 7), enabled = true),
        ReminderRule("dinner", "晚餐", 19, 30, setOf(1, 2, 3, 4, 5, 6, 7), enabled = true),
        ReminderRule("english", "词汇学习提醒", 20, 30, setOf(1, 2, 3, 4, 5, 6, 7), enabled = false),
        // 考研开关跟随 Exam 计划 (planAllows 控制), 默认开启.
        ReminderRule("exam_morning", "考研英语二 · 晨读", 7, 0, setOf(1, 2, 3, 4, 5, 6, 7), enabled = true),
        ReminderRule("exam_evening", "考研 · 今日复习", 19, 45, setOf(1, 2, 3, 4, 5, 6, 7), enabled = true),
    )

    /** Saved config if present, otherwise the defaults. */
    fun rules(context: Context): List<ReminderRule> {
        val prefs = context.getSharedPreferences("reminder_settings", Context.MODE_PRIVATE)
        // Only rules listed in defaultRules are read, and label and weekdays always come from the
        // defaults; for "lunch" the stored keys are lunch_hour, lunch_minute and lunch_enabled.
        return defaultRules().map { r ->
            r.copy(
                hour = prefs.getInt("${r.key}_hour", r.hour),
                minute = prefs.getInt("${r.key}_minute", r.minute),
                enabled = prefs.getBoolean("${r.key}_enabled", r.enabled),
            )
        }
    }

    /**
     * Writes the same three keys per rule that rules() reads; it does not reschedule, so
     * scheduleAll has to follow for changes to take effect.
     */
    fun saveRules(context: Context, rules: List<ReminderRule>) {
        val e = context.getSharedPreferences("reminder_settings", Context.MODE_PRIVATE).edit()
        rules.forEach {
            e.putInt("${it.key}_hour", it.hour)
                .putInt("${it.key}_minute", it.minute)
                .putBoolean("${it.key}_enabled", it.enabled)
        }
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so an
        // immediate rules() call sees the new values.
        e.apply()
    }

    fun createChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        listOf(
            NotificationChannel(CHANNEL_MEALS, "饮食提醒", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(CHANNEL_ENGLISH, "英语学习提醒", NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(CHANNEL_ACTIVITY, "训练与活动提醒", NotificationManager.IMPORTANCE_HIGH),
        ).forEach(nm::createNotificationChannel)
    }

    /** Call on app launch and after editing reminders. */
    fun scheduleDefaults(context: Context) = scheduleAll(context)

    /**
     * (Re)schedule everything from stored config. Clears all default keys
     * first so disabled reminders never ring.
     */
    fun scheduleAll(context: Context) {
        createChannels(context)
        // Cancelling by every default key, not just enabled ones, removes alarms left by rules
        // that are now disabled or whose plan stopped.
        defaultRules().forEach { cancel(context, it.key) }
        // 英语始终照排; 考研类跟随 EXAM 计划, 其余跟随 FITNESS 计划.
        rules(context).filter { it.enabled && planAllows(context, it.key) }
            .forEach { scheduleNext(context, it) }
    }

    /** Whether a rule is allowed by the current plan (training vs exam). */
    fun planAllows(context: Context, key: String): Boolean {
        if (key == "english") return true
        // Every key other than "english" and the exam_ ones, meaning the meal and activity rules,
        // follows the FITNESS plan.
        val id = if (key.startsWith("exam_")) PlanId.EXAM else PlanId.FITNESS
        return PlanStore(context).get(id).status == PlanStatus.RUNNING
    }

    /** Next occurrence of this rule strictly after `from`, honoring registered weekdays. */
    fun scheduleNext(context: Context, rule: ReminderRule, from: ZonedDateTime = ZonedDateTime.now()) {
        if (!rule.enabled || !planAllows(context, rule.key)) return
        // Example: from = Saturday 18:00, activity_weekday at 18:30 on 1..5 gives Saturday 18:30,
        // which is after from; Saturday (6) and Sunday (7) are skipped, so the alarm lands on
        // Monday 18:30. A from of exactly 18:30:00 is not after, so that day is passed over.
        var next = from.withHour(rule.hour).withMinute(rule.minute).withSecond(0).withNano(0)
        if (!next.isAfter(from)) next = next.plusDays(1)
        while (next.dayOfWeek.value !in rule.weekdays) next = next.plusDays(1)

        val intent = Intent(context, ReminderReceiver::class.java)
            .putExtra(ReminderReceiver.EXTRA_RULE_KEY, rule.key)
            .putExtra(ReminderReceiver.EXTRA_LABEL, rule.label)
        // PendingIntent identity ignores extras, so the bare intent in cancel matches this one;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing match.
        val pi = PendingIntent.getBroadcast(
            context, rule.key.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // setAndAllowWhileIdle: fires even while the device is idle.
        context.getSystemService(AlarmManager::class.java)
            .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.toInstant().toEpochMilli(), pi)
    }

    private fun cancel(context: Context, key: String) {
        val intent = Intent(context, ReminderReceiver::class.java)
        // FLAG_NO_CREATE yields null when no alarm was ever registered for this key, leaving
        // nothing to cancel.
        val pi = PendingIntent.getBroadcast(
            context, key.hashCode(), intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        ) ?: return
        context.getSystemService(AlarmManager::class.java).cancel(pi)
        // Cancelling the PendingIntent itself makes a later FLAG_NO_CREATE lookup return null
        // again.
        pi.cancel()
    }
}
