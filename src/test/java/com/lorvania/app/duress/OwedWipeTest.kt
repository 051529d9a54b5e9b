/*
 * Runs the owed-erase path under Robolectric with a device-policy shadow that throws on erase
 * while its flag is set. Every test starts with the app's admin active and erasing refused. The
 * tests follow a refused erase into a stored debt and its retry alarm, pay the debt when the alarm
 * fires, drop it at boot once admin is gone, prune a malformed entry, and check that DeviceClock's
 * reading gives ClockSettleRules its boot key. The refuse flag lives in a companion object, so
 * @Before resets it for each test.
 */
package com.lorvania.app.duress

import android.app.AlarmManager
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import com.lorvania.app.autoreboot.AutoRebootReceiver
import com.lorvania.app.clock.ClockSettleRules
import com.lorvania.app.clock.DeviceClock
import com.lorvania.app.clock.PassedTime
import com.lorvania.app.reliability.AdminReceiver
import com.lorvania.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDevicePolicyManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OwedWipeTest.RefusingDevice::class])
class OwedWipeTest {

    /** The test's device, which refuses an erase while [refuse] is set. */
    @Implements(DevicePolicyManager::class)
    class RefusingDevice : ShadowDevicePolicyManager() {
        @Implementation
        override fun wipeData(flags: Int) {
            // The thrown SecurityException is the refusal DuressTrigger.fire catches to record the
            // debt; once refuse is cleared, the call reaches the shadow, which counts it.
            if (refuse) throw SecurityException("erase refused")
            super.wipeData(flags)
        }

        companion object {
            /**
             * The flag is read by whatever thread pays the debt, as well as by the test thread.
             */
            @Volatile
            var refuse = true
        }
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * These are getters, so each use fetches the shadow of the current system service.
     */
    private val policy get() = shadowOf(app.getSystemService(DevicePolicyManager::class.java))
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val admin = ComponentName(app, AdminReceiver::class.java)

    @Before
    fun adminActiveAndRefusing() {
        RefusingDevice.refuse = true
        policy.setActiveAdmin(admin)
    }

    @Test
    fun refusedEraseIsOwedWithAnExactRetryAlarm() {
        assertFalse(DuressTrigger.fire(app, DuressMode.WIPE, "keypad"))
        assertTrue(OwedWipe.hasOwed(app))
        // The first retry is set 60,000 ms ahead on the elapsed clock, as an exact alarm that can
        // wake the device.
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)
        assertEquals(SystemClock.elapsedRealtime() + 60_000L, alarm.triggerAtMs)
        // The alarm's pending intent carries ACTION_RETRY to AutoRebootReceiver.
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals(OwedWipe.ACTION_RETRY, intent.action)
        assertEquals(AutoRebootReceiver::class.java.name, intent.component!!.className)
    }

    @Test
    fun retryAlarmPaysTheDebt() {
        assertFalse(DuressTrigger.fire(app, DuressMode.WIPE, "keypad"))
        RefusingDevice.refuse = false
        // Counting from the current total makes the wait below require exactly one more erase.
        val wipes = policy.wipeCalledTimes
        // Sending the pending intent delivers the retry as the alarm would; payment may finish on
        // another thread, so the test waits for it.
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        waitFor("the erase") { policy.wipeCalledTimes == wipes + 1 }
    }

    @Test
    fun debtIsDroppedWithoutDeviceAdmin() {
        DuressTrigger.fire(app, DuressMode.WIPE, "keypad")
        // Once admin is removed, the boot broadcast drops the debt and leaves no alarm behind.
        app.getSystemService(DevicePolicyManager::class.java)!!.removeActiveAdmin(admin)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(OwedWipe.hasOwed(app))
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun malformedEntriesArePruned() {
        // Entries live in device-protected storage, keyed by source; this one has a count that is
        // not a number, so it is removed without any erase.
        app.createDeviceProtectedStorageContext().getSharedPreferences("lorvania_owed_wipe", Context.MODE_PRIVATE)
            .edit().putString("keypad", "12|x|").commit()
        OwedWipe.payIfOwed(app, "test")
        assertFalse(OwedWipe.hasOwed(app))
        assertEquals(0, policy.wipeCalledTimes)
    }

    @Test
    fun clockSettleTakesItsBootFromADeviceReading() {
        // The boot count is set to 7, yet the key uses the boot-ID read from the same file, since
        // an ID takes precedence over the count.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 7)
        val now = DeviceClock.now(app)
        assertEquals(7, now.bootCount)
        val bootId = File("/proc/sys/kernel/random/boot_id").readText().trim()
        assertEquals(bootId, now.bootId)
        val key = ClockSettleRules.bootKey(now)
        assertEquals("id:$bootId", key)
        val tampered = PassedTime(accepted = true, grantsEntry = true, reason = "ok", tampered = true)
        // A fresh test's uptime is inside the settle window, and the recorded wait carries this
        // boot's key, so waiting is allowed.
        assertTrue(ClockSettleRules.mayWait(tampered, now.elapsedMillis, autoTime = true, key, waitedBoot = key))
    }
}
