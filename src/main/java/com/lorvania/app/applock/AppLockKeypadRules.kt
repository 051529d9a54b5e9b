package com.lorvania.app.applock

/**
 * The long keypad asks once for your whole code and shows a dot for each number you
 * type. That needs an answer to three small questions, with no Android in the way:
 *  how many dots to draw, when another number may still be added, and when Unlock may
 *  be tapped.
 *
 * Here a code "counts" as soon as it reaches the minimum length (4). Your code is never
 * compared here — only counted.
 */
internal object AppLockKeypadRules {

    /**
     * A sanity limit, so a stuck or runaway tap can never grow the code forever.
     */
    const val MAX_DIGITS = 64

    /** Cap on the dots drawn, so the top of the screen never runs off the edge. */
    const val MAX_DOTS = 12

    /** How many dots to draw for a code of this length. */
    fun dotsShown(typed: Int): Int = typed.coerceIn(0, MAX_DOTS)

    /** May another number be added? */
    fun canAppend(typed: Int): Boolean = typed < MAX_DIGITS

    /** May Unlock be tapped? True once the code has at least four numbers. */
    fun canSubmit(typed: Int): Boolean = typed >= 4
}
