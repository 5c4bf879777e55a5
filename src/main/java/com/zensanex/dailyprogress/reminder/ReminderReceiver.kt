/*
 * Handles a reminder alarm broadcast. It makes sure the notification channels exist, finds the
 * enabled rule by key through ReminderScheduler, and checks that the plan allows it. It then posts
 * a notification that opens MainActivity and asks ReminderScheduler to schedule the rule's next
 * firing. A test reminder, recognised by its label, skips the rule and plan checks and is never
 * rescheduled.
 */
package com.zensanex.dailyprogress.reminder

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.zensanex.dailyprogress.MainActivity
import com.zensanex.dailyprogress.R

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        ReminderScheduler.createChannels(context)
        // A broadcast without a rule key is dropped, so nothing is posted or rescheduled.
        val ruleKey = intent.getStringExtra(EXTRA_RULE_KEY) ?: return
        val label = intent.getStringExtra(EXTRA_LABEL) ?: "今日任务"
        val rule = ReminderScheduler.rules(context).firstOrNull { it.key == ruleKey && it.enabled }
        // Returning here also skips rescheduling, so a disabled or plan-blocked rule gets no next
        // alarm from this call.
        if (label != "测试提醒" && (rule == null || !ReminderScheduler.planAllows(context, ruleKey))) return
        // Before Android 13 no runtime permission is needed. If permission is missing, only the
        // notification is skipped and rescheduling still runs.
        val allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        if (allowed) {
            val openApp = PendingIntent.getActivity(
                context,
                ruleKey.hashCode(),
                Intent(context, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP },
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Exam rules share the english channel, and any key that is not english, exam_ or
            // activity falls to meals.
            val channel = when {
                ruleKey == "english" -> ReminderScheduler.CHANNEL_ENGLISH
                ruleKey.startsWith("exam_") -> ReminderScheduler.CHANNEL_ENGLISH
                ruleKey.startsWith("activity") -> ReminderScheduler.CHANNEL_ACTIVITY
                else -> ReminderScheduler.CHANNEL_MEALS
            }
            val notification = NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(label)
                .setContentText(if (ruleKey == "english") "打开总词汇计划继续学习" else if (ruleKey.startsWith("exam_")) "继续当前考研计划，含英语二" else "打开应用查看当前计划")
                .setContentIntent(openApp)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()
            // Reusing the key's hash as the notification id makes a rule's new alert replace its
            // previous one.
            context.getSystemService(NotificationManager::class.java).notify(ruleKey.hashCode(), notification)
        }
        if (label != "测试提醒") {
            rule?.let { ReminderScheduler.scheduleNext(context, it) }
        }
    }

    companion object {
        const val EXTRA_RULE_KEY = "rule_key"
        const val EXTRA_LABEL = "label"
    }
}
