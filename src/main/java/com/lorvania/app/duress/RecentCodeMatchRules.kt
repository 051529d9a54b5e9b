/*
 * Example: a match noted at 10,000 ms is recent from 10,000 through 15,000 ms, but not at 15,001
 * ms or earlier than 10,000 ms.
 */
package com.lorvania.app.duress

internal object RecentCodeMatchRules {

    /** A match counts as recent when it was noted, is not in the future, and is at most five seconds old. */
    fun isRecent(matchedAt: Long, now: Long): Boolean =
        matchedAt > 0L && now >= matchedAt && now - matchedAt <= RecentCodeMatch.WINDOW_MILLIS
}
