package com.lorvania.app.clock

/**
 * One look at the device's clocks: wall-clock time, time since boot, and which boot this is (the
 * boot count, -1 when unknown, and the kernel boot-ID, null when unknown).
 */
internal data class ClockReading(
    val wallMillis: Long,
    val elapsedMillis: Long,
    val bootCount: Int,
    val bootId: String?,
)
