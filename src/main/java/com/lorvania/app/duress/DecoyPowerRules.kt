package com.lorvania.app.duress

/**
 * Whether the decoy screen should answer a screen-off with a deliberate
 * power-on, and how long to leave before it.
 */
internal object DecoyPowerRules {

    /** Delay before the screen is woken again after it went off. */
    const val REWAKE_AFTER_MILLIS: Long = 400L

    /**
     * Re-wake only when the decoy is not being left; while leaving, the screen
     * stays off.
     */
    fun rewakeAfterScreenOff(leaving: Boolean): Boolean = !leaving
}
