/*
 * Builds one ClockReading from the wall clock, the time since boot, the global boot-count setting
 * and the kernel's boot-ID file, all read in one call to now.
 */
package com.lorvania.app.clock

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import java.io.File

/** Reads the device's clocks and the identity of the current boot. */
internal object DeviceClock {

    private val BOOT_ID = File("/proc/sys/kernel/random/boot_id")

    /**
     * A missing boot-count setting gives -1, and an unreadable or blank boot-ID file gives null,
     * so callers handle both unknowns.
     */
    fun now(context: Context): ClockReading = ClockReading(
        wallMillis = System.currentTimeMillis(),
        elapsedMillis = SystemClock.elapsedRealtime(),
        bootCount = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1),
        bootId = runCatching { BOOT_ID.readText().trim() }.getOrNull()?.ifEmpty { null },
    )
}
