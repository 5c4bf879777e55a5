package com.zensanex.dailyprogress

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.zensanex.dailyprogress.reminder.ReminderScheduler
import com.zensanex.dailyprogress.ui.theme.DailyProgressTheme

class MainActivity : ComponentActivity() {
    private val appViewModel: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Channels are created before scheduling so any reminder posted already has its channel.
        ReminderScheduler.createChannels(this)
        ReminderScheduler.scheduleAll(this)
        setContent {
            DailyProgressTheme { AppRoot(appViewModel) }
        }
    }

    /**
     * Interrupts learning each time the activity stops, before the superclass handles the stop.
     */
    override fun onStop() {
        appViewModel.interruptLearning()
        super.onStop()
    }
}
