package com.zensanex.dailyprogress

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.zensanex.dailyprogress.data.AppDatabase
import com.zensanex.dailyprogress.data.AppRepository
import com.zensanex.dailyprogress.data.LegacyStudyFile
import com.zensanex.dailyprogress.learning.PlanId
import com.zensanex.dailyprogress.learning.PlanProgress
import com.zensanex.dailyprogress.learning.PlanStatus
import com.zensanex.dailyprogress.model.NutritionTotal
import com.zensanex.dailyprogress.model.StudyNote
import com.zensanex.dailyprogress.model.TaskState
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val database = AppDatabase(context)
    private val monday = LocalDate.of(2026, 12, 14)

    @Test
    fun mealTotalsLeaveOutSkippedAndFlagUnknownValues() {
        database.saveMeal(monday, "a", TaskState.COMPLETE, 500.0, 30.0)
        database.saveMeal(monday, "b", TaskState.PARTIAL, 200.0, null)
        database.saveMeal(monday, "c", TaskState.SKIPPED, 300.0, 20.0)
        assertEquals(NutritionTotal(700.0, 30.0, 2, true), database.dailyMealTotals(monday))
    }

    @Test
    fun weeklySummaryTakesEachDaysFirstWeightAndTheLatestWaist() {
        database.addMeasurement(monday, 70.0, 81.0)
        Thread.sleep(3)
        database.addMeasurement(monday, 72.0, null)
        Thread.sleep(3)
        database.addMeasurement(monday.plusDays(1), 71.0, null)
        Thread.sleep(3)
        database.addMeasurement(monday.plusDays(2), null, 79.5)
        database.addMeasurement(monday.plusDays(7), 90.0, 90.0)
        database.setTaskState(monday, "workout-strength-A", "workout", TaskState.COMPLETE)
        database.setTaskState(monday.plusDays(2), "workout-strength-B", "workout", TaskState.PARTIAL)
        database.saveMeal(monday, "a", TaskState.SKIPPED, 1.0, 1.0)
        database.saveMeal(monday, "b", TaskState.COMPLETE, 1.0, 1.0)
        database.saveStudySegment(monday, "vocab-overall", "vocab-phase-0", 150, TaskState.PARTIAL)
        database.saveStudySegment(monday, "exam-d01", "exam-math", 600, TaskState.COMPLETE)
        val summary = database.weeklySummary(monday.plusDays(6))
        assertEquals(listOf(70.5, 2, 79.5), listOf(summary.weightAverage, summary.weightDays, summary.latestWaist))
        assertEquals(listOf(1, 1, 1, 2), listOf(summary.workoutsComplete, summary.workoutsPartial, summary.mealsLogged, summary.englishMinutes))
    }

    @Test
    fun examMinutesCountTheWeekAndTheEnglishPart() {
        database.saveStudySegment(monday, "exam-d01", "exam-math", 1800, TaskState.COMPLETE)
        database.saveStudySegment(monday.plusDays(6), "exam-d07", "exam-english-reading", 1559, TaskState.PARTIAL)
        database.saveStudySegment(monday, "en-w1-d1", "blind", 600, TaskState.COMPLETE)
        database.saveStudySegment(monday.minusDays(1), "exam-d00", "exam-math", 600, TaskState.COMPLETE)
        assertEquals(55, database.examWeeklyMinutes(monday.plusDays(3)))
        assertEquals(25, database.examWeeklyMinutes(monday, englishOnly = true))
    }

    @Test
    fun legacyHistoryListsLessonsWithTheirNotesAndRecordings() {
        database.saveStudySegment(monday, "en-w1-d1", "blind", 300, TaskState.PARTIAL)
        database.saveStudySegment(monday, "en-w1-d1", "script", 330, TaskState.PARTIAL)
        database.saveStudyNote(monday, "en-w1-d1", StudyNote("on time", "a/an", "script"))
        database.addRecording(monday.plusDays(1), "en-w1-d2", "/r.m4a", 40)
        database.saveStudySegment(monday, "vocab-overall", "vocab-phase-0", 900, TaskState.PARTIAL)
        database.saveStudyNote(monday, "exam-d01", StudyNote("x"))
        assertEquals(
            listOf(
                "2026-12-15 · en-w1-d2\n0 分钟 · 录音 1 条\n词块：\n错误：\n继续位置：",
                "2026-12-14 · en-w1-d1\n10 分钟 · 录音 0 条\n词块：on time\n错误：a/an\n继续位置：script",
            ),
            database.legacyHistory(),
        )
    }

    private fun repositoryAt(fitnessIndex: Int, fitness: PlanStatus = PlanStatus.RUNNING, exam: PlanStatus = PlanStatus.RUNNING) =
        AppRepository(context).apply {
            plans.save(PlanId.FITNESS, PlanProgress(fitness, fitnessIndex))
            plans.save(PlanId.EXAM, PlanProgress(exam, 0))
        }

    @Test
    fun todayTasksFollowPlansWeeksAndPlanWeekdays() {
        val today = LocalDate.now()
        assertEquals(listOf("exam-exam-d01"), repositoryAt(0, fitness = PlanStatus.PAUSED).todayTasks(today).map { it.id })
        assertEquals(listOf("d1-breakfast", "d1-lunch", "d1-snack", "workout-strength-A", "d1-dinner"),
            repositoryAt(0, exam = PlanStatus.READY).todayTasks(today).map { it.id })
        // Plan day 10 is a plan Wednesday, whatever the calendar says.
        val wednesday = repositoryAt(9).todayTasks(today)
        assertTrue(wednesday.any { it.id == "workout-strength-B" } && wednesday.any { it.id == "d3-lunch" })
        fun walk(index: Int) = repositoryAt(index).todayTasks(today).single { it.id == "walk" }
        assertEquals("25 分钟，以能说完整句子为准", walk(8).subtitle)
        assertEquals("40 分钟，以能说完整句子为准", walk(15).subtitle)
        assertEquals("45 分钟，以能说完整句子为准", walk(19).subtitle)
        assertEquals("恢复或快走", walk(20).title)
        assertEquals(DayOfWeek.SUNDAY, repositoryAt(20).fitnessWeekday(today))
    }

    @Test
    fun importedMaterialIsCopiedBoundAndListed() {
        forgetFileProviderRoots()
        val repository = AppRepository(context)
        val picked = File(context.filesDir, "recordings/课程 1.pdf").apply { parentFile!!.mkdirs(); writeText("pdf") }
        val uri = FileProvider.getUriForFile(context, "com.zensanex.dailyprogress.fileprovider", picked)
        assertEquals(Result.success("课程 1.pdf"), repository.importMaterial("reading-01", "worksheet", uri))
        val stored = File(context.filesDir, "materials/reading-01/worksheet____1.pdf")
        assertEquals("pdf", stored.readText())
        assertEquals(setOf("worksheet"), repository.materialSlots("reading-01"))
        assertEquals(listOf(LegacyStudyFile("课程 1.pdf", stored.absolutePath, "application/pdf")), repository.legacyFiles())
        val missing = repository.importMaterial("reading-01", "text", Uri.fromFile(File(context.filesDir, "none.txt")))
        assertTrue(missing.isFailure)
        assertEquals(setOf("worksheet"), repository.materialSlots("reading-01"))
    }
}
