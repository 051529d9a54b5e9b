/*
 * Checks the pure parts behind the owed erase: the stored text entry, the matching of two readings
 * to one boot, how long a debt has aged and the retry delay. It also checks ClockSettleRules'
 * choice to hold a time-gated result judged by a tampered clock. Every ClockReading here carries
 * one fixed wall time, since these rules read only elapsed time and boot identity.
 */
package com.lorvania.app.duress

import com.lorvania.app.autoreboot.OwedRebootRules
import com.lorvania.app.clock.ClockReading
import com.lorvania.app.clock.ClockSettleRules
import com.lorvania.app.clock.PassedTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The owed erase's stored entries, boot guard and retry rhythm, and the clock-settle hold. */
class OwedWipeRulesTest {

    private fun reading(elapsed: Long, count: Int, id: String?) = ClockReading(1_700_000_000_000L, elapsed, count, id)

    @Test
    fun entriesRoundTripAndRejectMalformedOnes() {
        // An entry is stored as elapsed|count|id, with an empty last field when the boot-ID is
        // unknown; decoding keys it by source and restores the wall time as 0, since that time is
        // not stored.
        assertEquals("12345|7|", OwedWipeRules.encode(reading(12_345L, 7, null)))
        val entry = OwedWipeRules.decode("keypad", OwedWipeRules.encode(reading(12_345L, 7, "b00t")))
        assertEquals(OwedWipeRules.Entry("keypad", ClockReading(0L, 12_345L, 7, "b00t")), entry)
        assertNull(OwedWipeRules.decode("keypad", "12345|7|")!!.owedSince.bootId)
        // Anything other than three fields, or an elapsed time or count that is not a number,
        // decodes to null.
        for (raw in listOf(null, "", "1|2", "1|2|x|y", "a|2|x", "1|b|x")) {
            assertNull(raw, OwedWipeRules.decode("keypad", raw))
        }
    }

    @Test
    fun sameBootByIdThenByCount() {
        // When both readings have a boot-ID, the ID decides, so differing counts still match; when
        // either lacks one, the counts must be equal and known, so -1 never matches.
        assertTrue(OwedWipeRules.sameBoot(reading(0, 3, "a"), reading(0, 4, "a")))
        assertFalse(OwedWipeRules.sameBoot(reading(0, 3, "a"), reading(0, 3, "b")))
        assertTrue(OwedWipeRules.sameBoot(reading(0, 3, "a"), reading(0, 3, null)))
        assertFalse(OwedWipeRules.sameBoot(reading(0, 3, null), reading(0, 4, null)))
        assertFalse(OwedWipeRules.sameBoot(reading(0, -1, null), reading(0, -1, null)))
    }

    @Test
    fun debtAgesOnOneBootOnly() {
        val since = reading(10_000L, 3, "a")
        // On the same boot the age is the elapsed difference, 15,000 - 10,000 = 5,000; an elapsed
        // time that went back, or a different boot, gives 0.
        assertEquals(5_000L, OwedWipeRules.owedForMillis(since, reading(15_000L, 3, "a")))
        assertEquals(0L, OwedWipeRules.owedForMillis(since, reading(9_000L, 3, "a")))
        assertEquals(0L, OwedWipeRules.owedForMillis(since, reading(99_000L, 4, "b")))
    }

    @Test
    fun retryRhythmGrowsWithinBounds() {
        // Zero owed time gets the one-minute floor; 20 minutes / 4 gives 5 minutes; 10 hours / 4
        // would be 150 minutes and is cut to the 30-minute longest.
        assertEquals(60_000L, OwedWipeRules.nextRetryMillis(0L))
        assertEquals(5L * 60_000L, OwedRebootRules.nextRetryMillis(20L * 60_000L))
        assertEquals(30L * 60_000L, OwedRebootRules.nextRetryMillis(10L * 60 * 60_000L))
    }

    @Test
    fun clockSettleHoldsOnlyATamperedResultInTheWindowOnItsBoot() {
        val tampered = PassedTime(accepted = true, grantsEntry = true, reason = "code ok", tampered = true)
        // The defaults describe a case that may wait: tampered, uptime 0, automatic time on, a
        // known boot key and no earlier wait; each assert below changes one of them.
        fun mayWait(passed: PassedTime = tampered, uptime: Long = 0L, auto: Boolean = true, boot: String? = "id:a", waited: String? = null) =
            ClockSettleRules.mayWait(passed, uptime, auto, boot, waited)
        assertTrue(mayWait())
        // Waiting again on the same boot is allowed while uptime stays below SETTLE_MILLIS, and
        // the window closes at exactly SETTLE_MILLIS.
        assertTrue(mayWait(uptime = ClockSettleRules.SETTLE_MILLIS - 1, waited = "id:a"))
        assertFalse(mayWait(uptime = ClockSettleRules.SETTLE_MILLIS))
        assertFalse(mayWait(uptime = -1L))
        assertFalse(mayWait(passed = tampered.copy(tampered = false)))
        assertFalse(mayWait(auto = false))
        assertFalse(mayWait(boot = null))
        // An earlier wait recorded under a different boot key refuses, as does an unknown boot
        // key.
        assertFalse(mayWait(boot = "count:8", waited = "count:7"))

        // With no boot-ID the key is the count prefixed by count:, and with no known count either,
        // there is no key.
        assertEquals("count:7", ClockSettleRules.bootKey(reading(0, 7, null)))
        assertNull(ClockSettleRules.bootKey(reading(0, -1, null)))

        // waiting refuses entry, keeps the tampered flag and wraps the earlier reason in its own.
        assertEquals(
            PassedTime(accepted = false, grantsEntry = false, reason = "clock not settled yet (code ok)", tampered = true),
            ClockSettleRules.waiting(tampered),
        )
    }
}
