/*
 * Stores the elapsed-realtime moment of the last code match in one field and checks it against the
 * window through RecentCodeMatchRules.
 */
package com.lorvania.app.duress

import android.os.SystemClock

/**
 * Remembers when a code last matched at the lock, so callers can ask whether
 * that was only moments ago.
 *
 * Elapsed-realtime based and kept in memory only: it dies with the process.
 */
internal object RecentCodeMatch {
    const val WINDOW_MILLIS: Long = 5_000L

    /**
     * Volatile so a note made on one thread is seen by isRecent on another; 0 means nothing has
     * been noted.
     */
    @Volatile
    private var atElapsed: Long = 0L

    fun note(nowElapsed: Long = SystemClock.elapsedRealtime()) {
        atElapsed = nowElapsed
    }

    fun isRecent(nowElapsed: Long = SystemClock.elapsedRealtime()): Boolean =
        RecentCodeMatchRules.isRecent(atElapsed, nowElapsed)
}
