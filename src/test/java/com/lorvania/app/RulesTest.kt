/*
 * Checks pure decision functions with plain JUnit and no Android runtime: the app-lock keypad's
 * limits, backup password strength, the decoy's rewake, the lock-screen cover's steps, the recent
 * duress-code window, geofence fix use and the system installer pick. Most cases sit just inside
 * and just outside a limit, so each threshold is pinned by a pair of values.
 */
package com.lorvania.app

import com.lorvania.app.applock.AppLockKeypadRules
import com.lorvania.app.backup.BackupPasswordRules
import com.lorvania.app.backup.BackupPasswordRules.Strength
import com.lorvania.app.duress.DecoyPowerRules
import com.lorvania.app.duress.LockScreenCoverRules
import com.lorvania.app.duress.LockScreenCoverRules.Step
import com.lorvania.app.duress.RecentCodeMatch
import com.lorvania.app.duress.RecentCodeMatchRules
import com.lorvania.app.geofence.GeofenceFixRules
import com.lorvania.app.notes.NotesInstallerRules
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules behind the keypad, backup, decoy, lock-screen cover, geofence and installer jobs. */
class RulesTest {

    @Test
    fun keypadCapsDotsLimitsAppendAndSubmitsAtFour() {
        // Dots shown are clamped to 0..12, so -3 gives 0 and 40 gives 12.
        assertEquals(0, AppLockKeypadRules.dotsShown(-3))
        assertEquals(7, AppLockKeypadRules.dotsShown(7))
        assertEquals(12, AppLockKeypadRules.dotsShown(40))
        // Appending stops at 64 entered digits: with 63 a digit may still be added, with 64 it may
        // not.
        assertTrue(AppLockKeypadRules.canAppend(63))
        assertFalse(AppLockKeypadRules.canAppend(64))
        // Submitting needs at least four digits.
        assertFalse(AppLockKeypadRules.canSubmit(3))
        assertTrue(AppLockKeypadRules.canSubmit(4))
    }

    @Test
    fun backupPasswordStrength() {
        // Read together, these cases show one kind of character needs 16 for OK and 20 for STRONG,
        // while two kinds need 12 for OK and 16 for STRONG.
        assertEquals(Strength.WEAK, BackupPasswordRules.strength("Ab1!Ab1!Ab1")) // 11 characters
        assertEquals(Strength.WEAK, BackupPasswordRules.strength("abababababababababab")) // 2 distinct
        assertEquals(Strength.WEAK, BackupPasswordRules.strength("abcdefghijklmno")) // one kind, 15
        assertEquals(Strength.OK, BackupPasswordRules.strength("abcdefghijklmnop")) // one kind, 16
        assertEquals(Strength.OK, BackupPasswordRules.strength("abcdefghij12")) // two kinds, 12
        assertEquals(Strength.STRONG, BackupPasswordRules.strength("abcdefghijklmn12")) // two kinds, 16
        assertEquals(Strength.STRONG, BackupPasswordRules.strength("abcdefghijklmnopqrst")) // one kind, 20
        // mayBeSaved accepts a password rated OK and refuses a short one.
        assertFalse(BackupPasswordRules.mayBeSaved("short"))
        assertTrue(BackupPasswordRules.mayBeSaved("abcdefghij12"))
    }

    @Test
    fun decoyRewakesUnlessLeaving() {
        // Re-waking after screen-off happens only while not leaving.
        assertTrue(DecoyPowerRules.rewakeAfterScreenOff(leaving = false))
        assertFalse(DecoyPowerRules.rewakeAfterScreenOff(leaving = true))
    }

    @Test
    fun lockScreenCoverSteps() {
        // An unlocked device, or a cover that already holds focus, needs nothing more, even at 99
        // tries.
        assertEquals(Step.DONE, LockScreenCoverRules.next(locked = false, hasFocus = false, screenOn = true, tries = 0))
        assertEquals(Step.DONE, LockScreenCoverRules.next(locked = true, hasFocus = true, screenOn = true, tries = 99))
        // A screen that is off or a call waits, even past the try limit.
        assertEquals(Step.WAIT, LockScreenCoverRules.next(locked = true, hasFocus = false, screenOn = false, tries = 30))
        assertEquals(Step.WAIT, LockScreenCoverRules.next(true, false, true, 30, inCall = true))
        // Below the limit, the steps cycle with tries modulo 3: ask again, then turn the screen
        // off and on, then reopen.
        val turns = (0..5).map { LockScreenCoverRules.next(true, false, true, it) }
        assertEquals(
            listOf(Step.ASK_AGAIN, Step.SCREEN_OFF_AND_ON, Step.REOPEN, Step.ASK_AGAIN, Step.SCREEN_OFF_AND_ON, Step.REOPEN),
            turns,
        )
        // 29 is the last try that still acts (29 mod 3 = 2, reopen); from 30 on, the cover gives
        // up.
        assertEquals(Step.REOPEN, LockScreenCoverRules.next(true, false, true, 29))
        assertEquals(Step.GIVE_UP, LockScreenCoverRules.next(true, false, true, 30))
    }

    @Test
    fun recentCodeMatchWindow() {
        // RecentCodeMatch keeps shared state: note records the match time, and isRecent accepts a
        // now from that time up to 5,000 ms after it, both ends included.
        RecentCodeMatch.note(10_000L)
        assertTrue(RecentCodeMatch.isRecent(10_000L))
        assertTrue(RecentCodeMatch.isRecent(15_000L))
        assertFalse(RecentCodeMatch.isRecent(15_001L))
        // A match noted in the future of now does not count.
        assertFalse(RecentCodeMatch.isRecent(9_999L))
        // Nothing noted.
        assertFalse(RecentCodeMatchRules.isRecent(0L, 1_000L))
    }

    @Test
    fun geofenceFixUsable() {
        // MAX_AGE_MILLIS is the oldest fix age still accepted; one millisecond more, or a negative
        // age, is refused.
        val fifteenMinutes = GeofenceFixRules.MAX_AGE_MILLIS
        assertTrue(GeofenceFixRules.usable(fifteenMinutes, 50f, 40f))
        assertFalse(GeofenceFixRules.usable(fifteenMinutes + 1, 50f, 40f))
        assertFalse(GeofenceFixRules.usable(-1L, 50f, 40f))
        // A fix with no accuracy is refused.
        assertFalse(GeofenceFixRules.usable(0L, null, 40f))
        // The allowance is the radius, with a floor of 100 m.
        assertTrue(GeofenceFixRules.usable(0L, 100f, 40f))
        // With a 40 m radius the allowance is the 100 m floor, so an accuracy of 100 passes and
        // 101 fails.
        assertFalse(GeofenceFixRules.usable(0L, 101f, 40f))
        // A radius above the floor becomes the allowance itself: 250 passes at a 250 m radius, and
        // 300 does not.
        assertTrue(GeofenceFixRules.usable(0L, 250f, 250f))
        assertFalse(GeofenceFixRules.usable(0L, 300f, 250f))
    }

    @Test
    fun systemInstallerPick() {
        // Each pair is a package name and whether it is a system app; the known installer, being a
        // system app, wins over another system app listed before it.
        val known = "com.android.packageinstaller"
        assertEquals(
            known,
            NotesInstallerRules.pickSystemInstaller(
                listOf("com.example.a" to false, "com.example.installer" to true, known to true)),
        )
        // A known name that is not a system app is dropped.
        assertEquals(
            "com.example.installer",
            NotesInstallerRules.pickSystemInstaller(listOf(known to false, "com.example.installer" to true)),
        )
        // A list with no system app, or an empty list, gives null.
        assertNull(NotesInstallerRules.pickSystemInstaller(listOf("com.example.a" to false)))
        assertNull(NotesInstallerRules.pickSystemInstaller(emptyList()))
    }
}
