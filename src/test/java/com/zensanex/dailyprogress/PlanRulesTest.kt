/*
 * Checks the PlanProgress state machine and PlanStore's storage in SharedPreferences, including
 * dated snapshots of a plan's index. PlanProgress values are compared with assertEquals, so each
 * transition is checked as a whole value of status and index.
 */
package com.zensanex.dailyprogress

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zensanex.dailyprogress.data.PlanStore
import com.zensanex.dailyprogress.learning.PlanId
import com.zensanex.dailyprogress.learning.PlanProgress
import com.zensanex.dailyprogress.learning.PlanStatus.FINISHED
import com.zensanex.dailyprogress.learning.PlanStatus.PAUSED
import com.zensanex.dailyprogress.learning.PlanStatus.RUNNING
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlanRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun progressAdvancesPausesAndFinishedStays() {
        // advance takes the plan's length: at index 0 of 3 it moves to 1, and at the last index,
        // 2, it turns FINISHED and stays at 2.
        val running = PlanProgress().startOrResume()
        assertEquals(PlanProgress(RUNNING, 1), running.advance(3))
        // Pausing keeps the index, a paused plan ignores advance, and resuming gives back the same
        // running value.
        assertEquals(PlanProgress(PAUSED, 0), running.pause())
        assertEquals(PlanProgress(PAUSED, 0), running.pause().advance(3))
        assertEquals(running, running.pause().startOrResume())
        val finished = PlanProgress(RUNNING, 2).advance(3)
        assertEquals(PlanProgress(FINISHED, 2), finished)
        // FINISHED is final: startOrResume, pause and advance each return it unchanged.
        assertEquals(finished, finished.startOrResume())
        assertEquals(finished, finished.pause())
        assertEquals(finished, finished.advance(3))
        // A length of zero throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { running.advance(0) }
    }

    @Test
    fun storeKeepsPerDateSnapshotsAndFallsBack() {
        val store = PlanStore(context)
        val today = LocalDate.now()
        // Writes an unknown status and a negative index straight into the store's preferences
        // file, and get then returns the default PlanProgress instead of failing.
        context.getSharedPreferences("manual_plan_progress_v1", Context.MODE_PRIVATE).edit()
            .putString("ENGLISH_status", "UNKNOWN").putInt("ENGLISH_index", -4).commit()
        assertEquals(PlanProgress(), store.get(PlanId.ENGLISH))
        store.save(PlanId.FITNESS, PlanProgress(RUNNING, 3))
        // Both snapshots take the saved index 3; saving 4 afterwards changes only the live value,
        // which yesterday's snapshot does not follow.
        store.snapshot(PlanId.FITNESS, today.minusDays(1))
        store.snapshot(PlanId.FITNESS, today)
        store.save(PlanId.FITNESS, PlanProgress(RUNNING, 4))
        assertEquals(3, store.indexFor(PlanId.FITNESS, today.minusDays(1)))
        // Today reads the live index, and a date without a snapshot falls back to it.
        assertEquals(4, store.indexFor(PlanId.FITNESS, today))
        assertEquals(4, store.indexFor(PlanId.FITNESS, today.minusDays(2)))
    }
}
