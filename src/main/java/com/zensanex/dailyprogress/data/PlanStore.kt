/*
 * Stores each plan's status and index in a private SharedPreferences file, with keys prefixed by
 * the PlanId name. snapshot copies the current index under a date-suffixed key, so that indexFor
 * can answer for a past day. Today's answer always comes from the live progress, and every write
 * uses commit, which blocks until the data is written.
 */
package com.zensanex.dailyprogress.data

import android.content.Context
import com.zensanex.dailyprogress.learning.PlanId
import com.zensanex.dailyprogress.learning.PlanProgress
import com.zensanex.dailyprogress.learning.PlanStatus
import java.time.LocalDate

class PlanStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("manual_plan_progress_v1", Context.MODE_PRIVATE)

    fun get(id: PlanId): PlanProgress {
        // A missing, unknown or corrupt status falls back to READY instead of throwing. A stored
        // negative index is clamped to 0.
        val status = runCatching { PlanStatus.valueOf(prefs.getString("${id.name}_status", PlanStatus.READY.name)!!) }
            .getOrDefault(PlanStatus.READY)
        return PlanProgress(status, prefs.getInt("${id.name}_index", 0).coerceAtLeast(0))
    }

    fun save(id: PlanId, progress: PlanProgress) {
        prefs.edit().putString("${id.name}_status", progress.status.name).putInt("${id.name}_index", progress.index).commit()
    }

    fun snapshot(id: PlanId, date: LocalDate) {
        val p = get(id)
        prefs.edit().putInt("${id.name}_date_$date", p.index).commit()
    }

    fun indexFor(id: PlanId, date: LocalDate): Int {
        // For today the live index wins even if a snapshot exists. For a past date with no
        // snapshot, the current index is returned as the default.
        return if (date == LocalDate.now()) get(id).index
        else prefs.getInt("${id.name}_date_$date", get(id).index)
    }
}
