/*
 * Decides whether a time-gated code result flagged as tampered may be held back while the clock
 * settles, and what result to give during the hold. bootKey turns a clock reading into a boot
 * identity. mayWait needs the tamper flag, automatic time, a known boot, uptime inside the settle
 * window and no wait spent on another boot. waiting then turns the result into a refusal whose
 * reason wraps the old one.
 */
package com.lorvania.app.clock

/**
 * Holding back a time-gated code while the clock is settling has to be genuinely
 * temporary: only within a short settle window after boot, and bound to one
 * specific boot, so a later boot cannot reuse the wait.
 */
internal object ClockSettleRules {

    /** The most a time-gated code is held back for, measured as uptime. */
    const val SETTLE_MILLIS: Long = 10L * 60 * 1000

    /**
     * The boot a wait is bound to: the kernel boot-ID when there is one, otherwise
     * a non-negative boot count. Null when the boot cannot be identified.
     */
    fun bootKey(now: ClockReading): String? {
        // The boot-ID is preferred over the count, and the prefixes keep an ID and a count with
        // the same digits from giving the same key.
        now.bootId?.let { return "id:$it" }
        now.bootCount.takeIf { it >= 0 }?.let { return "count:$it" }
        return null
    }

    /**
     * Whether a time-gated code may be held back RIGHT NOW.
     *
     * - [passed] — the result before any waiting, used only for its `tampered` flag.
     * - [uptimeMillis] — time since boot; waiting is allowed only inside the settle window.
     * - [autoTime] — waiting only makes sense when the clock can recover by itself.
     * - [bootKey] — the current boot; without one there is no waiting.
     * - [waitedBoot] — the boot a wait was already spent on, if any; only that same
     *   boot may keep waiting.
     */
    fun mayWait(
        passed: PassedTime,
        uptimeMillis: Long,
        autoTime: Boolean,
        bootKey: String?,
        waitedBoot: String?,
    ): Boolean {
        if (!passed.tampered) return false
        if (!autoTime) return false
        if (bootKey == null) return false
        // The window is half-open: uptime from 0 to 599,999 ms may wait, while 600,000 ms (ten
        // minutes) or a negative uptime may not.
        if (uptimeMillis !in 0 until SETTLE_MILLIS) return false
        // With no earlier wait any qualifying boot may start one; after that, a key such as
        // "count:8" cannot reuse a wait bound to "count:7".
        return waitedBoot == null || waitedBoot == bootKey
    }

    /**
     * The result to give WHILE waiting: refused, and the reason says the clock is
     * still settling.
     */
    fun waiting(passed: PassedTime): PassedTime = passed.copy(
        accepted = false,
        grantsEntry = false,
        reason = "clock not settled yet (${passed.reason})",
    )
}
