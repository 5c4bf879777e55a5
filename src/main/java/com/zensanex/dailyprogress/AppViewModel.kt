/*
 * Holds the screen state for the Compose UI and sends every user action to AppRepository, then
 * increments `revision` after each write so screens that read it recompose and re-query the
 * derived getters. The current section and selected date are restored from SavedStateHandle and
 * written back to it whenever they change. Most record-saving methods first call guard, which
 * allows writes only for today's date while the matching plan is running, and snapshots that plan
 * before the write. A vocabulary study timer runs in viewModelScope and adds elapsed monotonic
 * time to the stored total, saving it periodically and when stopped. Navigating, changing the date
 * and clearing the view model all stop the timer and speech first.
 */
package com.zensanex.dailyprogress

import android.app.Application
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.zensanex.dailyprogress.data.AppRepository
import com.zensanex.dailyprogress.learning.PlanId
import com.zensanex.dailyprogress.learning.PlanProgress
import com.zensanex.dailyprogress.learning.PlanStatus
import com.zensanex.dailyprogress.media.SentenceSpeaker
import com.zensanex.dailyprogress.model.EnglishLesson
import com.zensanex.dailyprogress.model.EnglishWeek
import com.zensanex.dailyprogress.model.ExamDay
import com.zensanex.dailyprogress.model.MainSection
import com.zensanex.dailyprogress.model.Meal
import com.zensanex.dailyprogress.model.StudyNote
import com.zensanex.dailyprogress.model.TaskState
import com.zensanex.dailyprogress.model.TodayTask
import com.zensanex.dailyprogress.model.WorkoutSetRecord
import com.zensanex.dailyprogress.model.WorkoutTemplate
import com.zensanex.dailyprogress.reminder.ReminderScheduler
import com.zensanex.dailyprogress.vocabulary.WordGrade
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AppViewModel(application: Application, private val savedState: SavedStateHandle) : AndroidViewModel(application) {
    val repository = AppRepository(application)
    val speaker = SentenceSpeaker(application)
    var vocabularyTimer by mutableStateOf(false); private set
    /**
     * Always within 0..3, because chooseVocabularyPhase clamps it; it selects the per-phase
     * storage key.
     */
    var vocabularyPhase by mutableIntStateOf(0); private set
    var vocabularySeconds by mutableIntStateOf(0); private set
    private var timerJob: Job? = null
    private var timerDate: LocalDate = LocalDate.now()
    /**
     * timerBase is the stored total in seconds when the timer started, and timerStarted is the
     * elapsedRealtime reading in milliseconds at that moment.
     */
    private var timerBase = 0; private var timerStarted = 0L
    fun planProgress(id: PlanId): PlanProgress = repository.plans.get(id)
    fun vocabAction(block: () -> Unit) {
        // revision is bumped only when the block returns normally; any exception becomes the
        // snackbar text, or a fixed fallback when it has no message.
        try { block(); revision += 1 } catch (error: Exception) { snackbarMessage = error.message ?: "词句操作失败，请重试" }
    }
    fun recordWordStudy(id: String) = vocabAction { repository.vocabulary.recordStudy(id) }
    fun gradeWord(id: String, grade: WordGrade, shown: Boolean) = vocabAction { repository.vocabulary.grade(id, grade, shown) }
    /**
     * The running timer is stopped and saved under the old phase before the phase changes, so the
     * time is not credited to the new phase.
     */
    fun chooseVocabularyPhase(phase: Int) { stopVocabularyTimer(); vocabularyPhase = phase.coerceIn(0, 3); readVocabularyTime() }
    /**
     * The total is read from the "vocab-overall" record under the current phase's key, so each
     * phase keeps its own daily count.
     */
    fun readVocabularyTime(date: LocalDate = LocalDate.now()) { vocabularySeconds = repository.studySeconds(date, "vocab-overall", "vocab-phase-$vocabularyPhase") }
    fun toggleVocabularyTimer() {
        // Acts as a toggle, so a second call stops and saves instead of starting a second job.
        if (vocabularyTimer) return stopVocabularyTimer()
        // The start date is captured so the loop can detect midnight and so every save goes to the
        // day the timer began.
        timerDate = LocalDate.now(); readVocabularyTime(timerDate)
        // elapsedRealtime is monotonic, so changes to the wall clock do not distort the count.
        timerBase = vocabularySeconds; timerStarted = SystemClock.elapsedRealtime(); vocabularyTimer = true
        // Ticks every second, stops at midnight and persists the running total every 15 seconds.
        timerJob = viewModelScope.launch {
            while (isActive) {
                delay(1_000)
                // Stopping saves the total under timerDate, so a session that crosses midnight
                // stays on the previous day and the new day starts again from its own stored
                // value.
                if (timerDate != LocalDate.now()) return@launch stopVocabularyTimer()
                // Example: with timerBase 120 and 45 500 ms elapsed, integer division gives 45, so
                // the total is 165.
                vocabularySeconds = timerBase + ((SystemClock.elapsedRealtime() - timerStarted) / 1000).toInt()
                // The check runs on the whole total, base included, so saves fall on multiples of
                // 15 of the day's count; a tick that skips a multiple waits for the next one.
                if (vocabularySeconds % 15 == 0) saveVocabularyTime()
            }
        }
    }
    /**
     * In-progress totals are always stored as PARTIAL.
     */
    private fun saveVocabularyTime() = repository.saveStudySegment(timerDate, "vocab-overall", "vocab-phase-$vocabularyPhase", vocabularySeconds, TaskState.PARTIAL)
    /**
     * Returns at once when the timer is idle, so repeated calls from navigate, selectDate or
     * onCleared are harmless; the final total is computed before the job is cancelled.
     */
    fun stopVocabularyTimer() { if (!vocabularyTimer) return; vocabularySeconds = timerBase + ((SystemClock.elapsedRealtime() - timerStarted) / 1000).toInt(); vocabularyTimer = false; timerJob?.cancel()
        // A failed save only shows a message, and revision is still bumped.
        try { saveVocabularyTime() } catch (error: Exception) { snackbarMessage = "计时保存失败：${error.message}" }
        revision += 1 }
    fun interruptLearning() { stopVocabularyTimer(); speaker.stop() }
    /**
     * A missing or unknown saved name falls back to TODAY.
     */
    var section by mutableStateOf(runCatching { MainSection.valueOf(savedState.get<String>("section") ?: MainSection.TODAY.name) }.getOrDefault(MainSection.TODAY)); private set
    /**
     * A missing or unparsable saved date falls back to today.
     */
    var selectedDate by mutableStateOf(runCatching { LocalDate.parse(savedState.get<String>("selected_date")) }.getOrDefault(LocalDate.now())); private set
    /**
     * Screens read this counter so that any write forces them to re-read repository-backed values.
     */
    var revision by mutableIntStateOf(0); private set
    var snackbarMessage by mutableStateOf<String?>(null); private set
    /**
     * These getters query the repository on every read and cache nothing, so they always follow
     * selectedDate.
     */
    val lesson: EnglishLesson get() = repository.lessonFor(selectedDate)
    /**
     * week is 1-based, hence the minus one when indexing weeks.
     */
    val englishWeek: EnglishWeek get() = repository.english.weeks[lesson.week - 1]
    val meals: List<Meal> get() = repository.mealsFor(selectedDate).meals
    val workout: WorkoutTemplate? get() = repository.workoutFor(selectedDate)
    val examDay: ExamDay get() = repository.examDay(selectedDate)
    fun canRecord(id: PlanId): Boolean = selectedDate == LocalDate.now() && planProgress(id).status == PlanStatus.RUNNING
    fun togglePlan(id: PlanId) {
        val current = repository.plans.get(id)
        // A running plan is paused; any other status is started or resumed.
        repository.plans.save(id, if (current.status == PlanStatus.RUNNING) current.pause() else current.startOrResume())
        // The snapshot always uses the real current date, whatever date is selected, and reminders
        // are rescheduled to match the new status.
        repository.plans.snapshot(id, LocalDate.now()); ReminderScheduler.scheduleAll(getApplication())
        revision += 1
    }
    fun advancePlan(id: PlanId) {
        if (!canRecord(id)) return
        // The snapshot is taken before advancing, so it records the plan as it was on that day;
        // canRecord has already ensured that selectedDate is today.
        repository.plans.snapshot(id, selectedDate)
        // The step count passed to advance: 56 for ENGLISH, 84 for FITNESS, and the number of exam
        // days for EXAM.
        val total = when (id) { PlanId.ENGLISH -> 56; PlanId.FITNESS -> 84; PlanId.EXAM -> repository.exam.days.size }
        repository.plans.save(id, repository.plans.get(id).advance(total)); ReminderScheduler.scheduleAll(getApplication()); revision += 1
    }
    fun repeatReview() {
        // Whatever the current state, EXAM is set to RUNNING at position 69.
        repository.plans.save(PlanId.EXAM, PlanProgress(PlanStatus.RUNNING, 69))
        repository.plans.snapshot(PlanId.EXAM, LocalDate.now())
        ReminderScheduler.scheduleAll(getApplication())
        revision += 1
    }
    private fun guard(id: PlanId): Boolean {
        // When recording is not allowed, the snackbar asks the user to return to today and start
        // or resume the named plan, and the caller skips its write.
        return if (canRecord(id)) { repository.plans.snapshot(id, selectedDate); true } else { snackbarMessage = "请回到今天并开始／继续${id.label}计划"; false }
    }
    fun saveExamBlock(blockId: String, seconds: Int, state: TaskState) { if (!guard(PlanId.EXAM)) return; repository.saveStudySegment(selectedDate, examDay.id, blockId, seconds, state); revision += 1 }
    fun saveExamNote(note: StudyNote) { if (!guard(PlanId.EXAM)) return; repository.saveStudyNote(selectedDate, examDay.id, note); snackbarMessage = "考研复盘已保存"; revision += 1 }
    fun navigate(section: MainSection) { interruptLearning(); this.section = section; savedState["section"] = section.name }
    fun selectDate(date: LocalDate) { interruptLearning(); selectedDate = date; savedState["selected_date"] = date.toString(); revision += 1 }
    /**
     * "english" maps to ENGLISH and "exam" to EXAM; any other module, including "workout", is
     * checked against FITNESS.
     */
    fun setTaskState(itemId: String, module: String, state: TaskState) { if (!guard(if (module == "english") PlanId.ENGLISH else if (module == "exam") PlanId.EXAM else PlanId.FITNESS)) return; repository.setTaskState(selectedDate, itemId, module, state); revision += 1 }
    fun completeTask(task: TodayTask) = saveTaskState(task, TaskState.COMPLETE)
    fun abandonTask(task: TodayTask) = saveTaskState(task, TaskState.SKIPPED)
    /**
     * Meal tasks go through meal_log, which Today and Diet both read; walk and workout tasks are
     * fitness records, and the exam task an exam record.
     */
    private fun saveTaskState(task: TodayTask, state: TaskState) {
        when (task.section) {
            // A meal task with no matching meal on the selected date saves nothing.
            MainSection.DIET -> meals.firstOrNull { it.id == task.id }?.let { saveMeal(it, state) }
            MainSection.EXAM -> setTaskState(task.id, "exam", state)
            else -> setTaskState(task.id, "workout", state)
        }
    }
    fun saveSegment(segmentId: String, seconds: Int, state: TaskState) { if (!guard(PlanId.ENGLISH)) return; repository.saveStudySegment(selectedDate, lesson.id, segmentId, seconds, state); revision += 1 }
    fun segmentSeconds(segmentId: String): Int = repository.studySeconds(selectedDate, lesson.id, segmentId)
    fun saveMeal(meal: Meal, state: TaskState) { if (!guard(PlanId.FITNESS)) return; repository.saveMeal(selectedDate, meal, state); snackbarMessage = if (state == TaskState.COMPLETE) "已记录按计划完成" else "已记录"; revision += 1 }
    fun saveMeal(meal: Meal, state: TaskState, calories: Double?, protein: Double?) { if (!guard(PlanId.FITNESS)) return; repository.saveMeal(selectedDate, meal, state, calories, protein); snackbarMessage = "实际餐食已记录"; revision += 1 }
    /**
     * first and second are the left (or only) and right counts, stored as seconds when the
     * exercise is timed and as reps otherwise.
     */
    fun recordFitnessSet(date: LocalDate, templateId: String, exerciseId: String, setIndex: Int, weight: Double?, first: Int?, second: Int?, rir: Int?) {
        // The exercise counts as timed only when its target unit is "seconds"; an unknown template
        // or exercise falls back to reps.
        val timed = repository.fitness.workouts[templateId]?.exercises?.firstOrNull { it.id == exerciseId }?.targetUnit == "seconds"
        // Example: for a timed exercise with first 30 and second 25, both rep fields are null and
        // the two seconds fields hold 30 and 25.
        saveWorkoutSet(WorkoutSetRecord(date, templateId, exerciseId, setIndex, weight, first.takeIf { !timed }, second.takeIf { !timed }, first.takeIf { timed }, second.takeIf { timed }, rir))
    }
    fun saveWorkoutSet(record: WorkoutSetRecord) { if (!guard(PlanId.FITNESS)) return; repository.saveWorkoutSet(record); snackbarMessage = "本组已保存"; revision += 1 }
    /**
     * No guard applies here, so a measurement is saved for any selected date and plan state.
     */
    fun addMeasurement(weight: Double?, waist: Double?) { repository.addMeasurement(selectedDate, weight, waist); snackbarMessage = "测量已保存"; revision += 1 }
    /**
     * revision is bumped whether or not the import succeeds; on success the message shows the
     * value the repository returned.
     */
    fun importMaterial(courseId: String, slot: String, uri: Uri) { repository.importMaterial(courseId, slot, uri).onSuccess { snackbarMessage = "已添加 $it" }.onFailure { snackbarMessage = it.message ?: "导入失败" }; revision += 1 }
    fun saveRecording(path: String, seconds: Int) { if (!guard(PlanId.ENGLISH)) return; repository.addRecording(selectedDate, lesson.id, path, seconds); snackbarMessage = "录音已保存（${seconds}秒）"; revision += 1 }
    fun saveStudyNote(note: StudyNote) { if (!guard(PlanId.ENGLISH)) return; repository.saveStudyNote(selectedDate, lesson.id, note); snackbarMessage = "学习记录已保存"; revision += 1 }
    fun clearMessage() { snackbarMessage = null }
    /**
     * The timer is stopped and saved and speech halted before the speaker is closed.
     */
    override fun onCleared() { interruptLearning(); speaker.close(); super.onCleared() }
}
