/*
 * Builds the Compose UI for the activity. onCreate creates the reminder channels and schedules
 * every reminder before setting content, and onStop asks the shared view model to interrupt
 * learning. AppRoot lays out a Scaffold with a settings button, a six-item bottom bar and a
 * snackbar host, and picks the body screen from the view model's current section. Navigation and
 * messages go through the view model, while AppRoot's own remembered state drives the settings
 * dialog, the reminder scheduler calls and an AppUpdater.
 */
package com.zensanex.dailyprogress

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zensanex.dailyprogress.model.MainSection
import com.zensanex.dailyprogress.reminder.ReminderReceiver
import com.zensanex.dailyprogress.reminder.ReminderScheduler
import com.zensanex.dailyprogress.ui.DietScreen
import com.zensanex.dailyprogress.ui.EnglishScreen
import com.zensanex.dailyprogress.ui.ExamScreen
import com.zensanex.dailyprogress.ui.ProgressScreen
import com.zensanex.dailyprogress.ui.SettingsDialog
import com.zensanex.dailyprogress.ui.TodayScreen
import com.zensanex.dailyprogress.ui.WorkoutScreen
import com.zensanex.dailyprogress.ui.theme.DailyProgressTheme
import com.zensanex.dailyprogress.update.AppUpdater
import com.zensanex.dailyprogress.update.UpdateState

class MainActivity : ComponentActivity() {
    /**
     * This activity-scoped instance is passed to AppRoot explicitly, so onStop and the UI act on
     * the same object.
     */
    private val appViewModel: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs on every onCreate, including after configuration changes, so channel creation
        // and full scheduling repeat each time the activity is recreated.
        ReminderScheduler.createChannels(this)
        ReminderScheduler.scheduleAll(this)
        setContent {
            DailyProgressTheme { AppRoot(appViewModel) }
        }
    }

    override fun onStop() {
        // This is called before super.onStop, so learning is interrupted whenever the activity
        // stops being visible.
        appViewModel.interruptLearning()
        super.onStop()
    }
}

@Composable
fun AppRoot(vm: AppViewModel = viewModel()) {
    val context = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    // The updater is remembered, so one instance survives recompositions. The application context
    // keeps it from holding the activity, and the DisposableEffect below closes it once AppRoot
    // leaves composition.
    val updater = remember { AppUpdater(context.applicationContext) }
    // Only the updater callbacks write this value, and the dialog reads it. Because it is plain
    // remembered state, it goes back to Idle if AppRoot leaves composition.
    var updateState by remember { mutableStateOf<UpdateState>(UpdateState.Idle) }
    var showSettings by remember { mutableStateOf(false) }

    DisposableEffect(updater) {
        onDispose { updater.close() }
    }

    // Android 13+ 通知权限：授权后立即排程默认提醒。
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) ReminderScheduler.scheduleDefaults(context)
    }

    // The order of this list is the bar's left-to-right order. ENGLISH and EXAM share the same
    // icon, so only their labels tell them apart.
    val items = listOf(
        BottomItem(MainSection.TODAY, Icons.Filled.DateRange),
        BottomItem(MainSection.ENGLISH, Icons.AutoMirrored.Filled.MenuBook),
        BottomItem(MainSection.EXAM, Icons.AutoMirrored.Filled.MenuBook),
        BottomItem(MainSection.WORKOUT, Icons.Filled.FitnessCenter),
        BottomItem(MainSection.DIET, Icons.Filled.Restaurant),
        BottomItem(MainSection.PROGRESS, Icons.Filled.BarChart),
    )

    val snackbarMessage = vm.snackbarMessage
    // The message is the key, so each new value restarts the effect. showSnackbar suspends until
    // the snackbar goes away, and only then does clearMessage run. If the message is replaced in
    // the meantime, the old coroutine is cancelled and its clearMessage call is skipped.
    LaunchedEffect(snackbarMessage) {
        vm.snackbarMessage?.let {
            snackbar.showSnackbar(it)
            vm.clearMessage()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                actions = {
                    IconButton(onClick = { showSettings = true }) {
                        Icon(Icons.Filled.Settings, contentDescription = "设置")
                    }
                },
            )
        },
        bottomBar = {
            NavigationBar {
                // Selection comes from vm.section, and a click only calls navigate, so the view
                // model decides which item is highlighted.
                items.forEach { item ->
                    NavigationBarItem(
                        selected = vm.section == item.section,
                        onClick = { vm.navigate(item.section) },
                        icon = { Icon(item.icon, contentDescription = null) },
                        label = { Text(item.section.label) },
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        when (vm.section) {
            // Each screen gets the same view model and the Scaffold's inner padding, which keeps
            // its content clear of the top and bottom bars.
            MainSection.TODAY -> TodayScreen(vm, Modifier.padding(padding))
            MainSection.ENGLISH -> EnglishScreen(vm, Modifier.padding(padding))
            MainSection.EXAM -> ExamScreen(vm, Modifier.padding(padding))
            MainSection.WORKOUT -> WorkoutScreen(vm, Modifier.padding(padding))
            MainSection.DIET -> DietScreen(vm, Modifier.padding(padding))
            MainSection.PROGRESS -> ProgressScreen(vm, Modifier.padding(padding))
        }
    }

    if (showSettings) {
        // These values are read during composition rather than remembered, so each recomposition
        // of the open dialog sees the current permission state and saved rules.
        val notificationsAllowed = NotificationManagerCompat.from(context).areNotificationsEnabled()
        val rules = ReminderScheduler.rules(context)
        // Saving stores the edited rules, then reschedules all reminders, then closes the dialog.
        // The update callbacks chain check, download of the available manifest, and install. Check
        // and download report each state into updateState, while install reports only errors.
        SettingsDialog(
            notificationsEnabled = notificationsAllowed,
            rules = rules,
            onDismiss = { showSettings = false },
            onEnableNotifications = {
                when {
                    // The POST_NOTIFICATIONS runtime permission exists only from API 33. Older
                    // versions schedule the defaults at once, while newer ones schedule them only
                    // if the launcher callback reports a grant.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                    else -> ReminderScheduler.scheduleDefaults(context)
                }
            },
            onSave = { updated ->
                ReminderScheduler.saveRules(context, updated)
                ReminderScheduler.scheduleAll(context)
                showSettings = false
            },
            onTest = {
                val testIntent = Intent(context, ReminderReceiver::class.java).apply {
                    // This sends an explicit broadcast straight to ReminderReceiver with the
                    // english rule key and a fixed label, so the receiver runs without the
                    // scheduler.
                    putExtra(ReminderReceiver.EXTRA_RULE_KEY, "english")
                    putExtra(ReminderReceiver.EXTRA_LABEL, "测试提醒")
                }
                context.sendBroadcast(testIntent)
            },
            updateState = updateState,
            onCheckUpdate = { updater.check { updateState = it } },
            onDownloadUpdate = { available -> updater.download(available.manifest) { updateState = it } },
            onInstallUpdate = { ready ->
                updater.install(ready) { err -> updateState = UpdateState.Error(err) }
            },
        )
    }
}
