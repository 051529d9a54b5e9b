/*
 * Keeps refused erases in device-protected preferences, one key per source holding the encoded
 * reading of its first refusal, and retries them on an alarm. owe records the debt and schedules a
 * retry. payIfOwed drops the debt if device admin is gone, prunes malformed entries and retries
 * the oldest entry on a background thread, rescheduling if it was not erased. The trying flag lets
 * only one retry thread run at a time, and schedule takes its delay from the longest-owed entry.
 */
package com.lorvania.app.duress

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import com.lorvania.app.autoreboot.AutoRebootReceiver
import com.lorvania.app.clock.ClockReading
import com.lorvania.app.clock.DeviceClock
import com.lorvania.app.reliability.ReliabilityManager
import com.lorvania.app.util.QuietLog
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The durable half of "erase refused, still owed, trying again".
 *
 * A refused erase is stored per source and retried on an alarm until it
 * succeeds, the entry is unreadable, or the app is no longer a device admin.
 */
internal object OwedWipe {

    private const val TAG = "LorvaNia/OwedWipe"
    private const val PREFS_NAME = "lorvania_owed_wipe"
    const val ACTION_RETRY = "com.lorvania.app.action.OWED_WIPE_RETRY"
    private const val REQUEST_CODE = 1005

    /**
     * This is set by the call that starts a retry thread and cleared in that thread's finally
     * block.
     */
    private val trying = AtomicBoolean(false)

    /** Records that an erase from [source] was refused and is still owed. */
    @Synchronized
    fun owe(context: Context, source: String) {
        if (!ReliabilityManager.isDeviceAdminActive(context)) return
        val prefs = prefs(context)
        val now = DeviceClock.now(context)
        // A malformed stored value decodes to null and is overwritten with a fresh reading below.
        val existing = OwedWipeRules.decode(source, prefs.getString(source, null))
        if (existing == null) {
            // Keep the first reading, so the debt ages from the first refusal.
            prefs.edit().putString(source, OwedWipeRules.encode(now)).commit()
        }
        QuietLog.w(TAG, "erase refused for $source - owed, trying again soon")
        // A repeated refusal still reschedules, and the shared PendingIntent replaces any pending
        // alarm rather than adding a second one.
        schedule(context, now)
    }

    /** Whether any erase is owed. */
    fun hasOwed(context: Context): Boolean = prefs(context).all.isNotEmpty()

    /** Pay whatever is owed, now. The erase runs on its own thread, one try at a time. */
    fun payIfOwed(context: Context, why: String) {
        val app = context.applicationContext
        // No debt: nothing to do, and no thread.
        if (prefs(app).all.isEmpty()) return
        // Without device admin the erase can never succeed: drop the debt.
        if (!ReliabilityManager.isDeviceAdminActive(app)) {
            QuietLog.w(TAG, "owed erase dropped - no longer a device admin")
            prefs(app).edit().clear().commit()
            cancelAlarm(app)
            return
        }
        val entries = live(app)
        if (entries.isEmpty()) {
            // Every entry was malformed and has been dropped: nothing left to retry.
            cancelAlarm(app)
            return
        }
        // Claims the single retry slot, so a concurrent call returns without trying.
        if (!trying.compareAndSet(false, true)) return
        // Retry the entry with the earliest owed-since reading first.
        val source = entries.minBy { it.owedSince.elapsedMillis }.source
        Thread({
            try {
                QuietLog.w(TAG, "owed erase ($source) - trying again: $why")
                // A thrown error becomes a failure, which getOrDefault reads as false, so an
                // exception also leads to a reschedule.
                val result = runCatching { DuressTrigger.fire(app, DuressMode.WIPE, source) }
                    .onFailure { QuietLog.e(TAG, "owed erase try failed", it) }
                // Not erased (refused or failed): try again later.
                if (!result.getOrDefault(false)) schedule(app, DeviceClock.now(app))
            } finally {
                // Clearing the flag in finally means an exception or a failed reschedule cannot
                // leave the gate shut for good.
                trying.set(false)
            }
        }, "LorvaNia-owed-erase").start()
    }

    /** Every live entry; malformed ones are dropped as they are seen. */
    private fun live(context: Context): List<OwedWipeRules.Entry> {
        val prefs = prefs(context)
        val out = ArrayList<OwedWipeRules.Entry>()
        val dead = ArrayList<String>()
        // Every key in this file is treated as a source, and a value that is not a String decodes
        // as malformed.
        for ((key, raw) in prefs.all) {
            val entry = OwedWipeRules.decode(key, raw as? String)
            if (entry == null) dead += key else out += entry
        }
        if (dead.isNotEmpty()) {
            val edit = prefs.edit()
            for (key in dead) edit.remove(key)
            edit.commit()
        }
        return out
    }

    private fun schedule(context: Context, now: ClockReading) {
        // The retry delay follows the entry owed the longest.
        val owedFor = live(context)
            .maxOfOrNull { OwedWipeRules.owedForMillis(it.owedSince, now) } ?: run {
                // Nothing left to retry: cancel any pending alarm.
                cancelAlarm(context)
                // Because run is inline, this return leaves schedule itself, so no alarm is set.
                return
            }
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        // The target is on the elapsed-realtime clock, matching the ELAPSED_REALTIME_WAKEUP type,
        // so wall-clock changes do not move it.
        val at = SystemClock.elapsedRealtime() + OwedWipeRules.nextRetryMillis(owedFor)
        try {
            // The alarm is exact and allowed while idle so it can fire in Doze, and a
            // SecurityException falls back to an inexact alarm at the same target.
            alarms.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pendingIntent(context))
        } catch (e: SecurityException) {
            // Exact alarms not permitted: fall back to an inexact one.
            alarms.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pendingIntent(context))
        }
    }

    private fun cancelAlarm(context: Context) {
        runCatching {
            context.getSystemService(AlarmManager::class.java)?.cancel(pendingIntent(context))
        }
    }

    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, AutoRebootReceiver::class.java)
            .setAction(ACTION_RETRY)
        // The fixed request code and action give one PendingIntent identity, so setting and
        // cancelling act on the same alarm.
        return PendingIntent.getBroadcast(
            context, REQUEST_CODE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun prefs(context: Context): SharedPreferences {
        // Device-protected storage, readable before the first unlock.
        return context.applicationContext.createDeviceProtectedStorageContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
