/*
 * Turns an owed erase's first-refusal clock reading into a pipe-separated string and back, decides
 * whether two readings share a boot, and measures how long a debt has aged to set the retry delay.
 * Age counts only within one boot and never goes negative, so a reboot or a backward elapsed
 * reading gives 0.
 */
package com.lorvania.app.duress

import com.lorvania.app.autoreboot.OwedRebootRules
import com.lorvania.app.clock.ClockReading

/**
 * The durable memory behind "erase refused — still owed": one entry per source,
 * stored as "elapsed|bootCount|bootId".
 *
 * Plain data, no framework: the retry cadence and the boot guard are decisions
 * a pure test can hold down.
 */
internal object OwedWipeRules {

    /**
     * One owed erase. [owedSince] is the clock reading at the refusal.
     */
    data class Entry(val source: String, val owedSince: ClockReading)

    /**
     * Example: elapsed 12,345, boot count 7 and no boot-ID encode as "12345|7|", which decode
     * reads back with a null boot-ID.
     */
    fun encode(at: ClockReading): String =
        listOf(at.elapsedMillis, at.bootCount, at.bootId.orEmpty()).joinToString("|")

    /**
     * Rejects anything that is not exactly three fields, or whose elapsed time or
     * boot count does not parse. An empty boot-ID field reads as no boot-ID.
     */
    fun decode(source: String, raw: String?): Entry? {
        if (raw == null) return null
        val parts = raw.split("|")
        if (parts.size != 3) return null
        val elapsed = parts[0].toLongOrNull() ?: return null
        val bootCount = parts[1].toIntOrNull() ?: return null
        val bootId = parts[2].ifEmpty { null }
        /**
         * The first ClockReading field is always stored as 0, because only elapsed time, boot
         * count and boot-ID are kept.
         */
        return Entry(source, ClockReading(0L, elapsed, bootCount, bootId))
    }

    /**
     * Whether [a] and [b] were taken on the same boot: compared by boot-ID when both
     * have one, otherwise by a non-negative boot count. Without either, they are
     * not the same boot.
     */
    fun sameBoot(a: ClockReading, b: ClockReading): Boolean = when {
        // When both readings have IDs, the ID alone decides. Otherwise both counts must be
        // non-negative and equal, so -1 on both readings is not the same boot.
        a.bootId != null && b.bootId != null -> a.bootId == b.bootId
        else -> a.bootCount >= 0 && b.bootCount >= 0 && a.bootCount == b.bootCount
    }

    /** Time the debt has aged, on one boot. 0 across a reboot. */
    fun owedForMillis(since: ClockReading, now: ClockReading): Long =
        if (sameBoot(since, now)) {
            (now.elapsedMillis - since.elapsedMillis).coerceAtLeast(0L)
        } else {
            0L
        }

    /** Delay until the next retry, on the owed-reboot retry rhythm. */
    fun nextRetryMillis(owedForMillis: Long): Long =
        OwedRebootRules.nextRetryMillis(owedForMillis)
}
