/*
 * Picks the next step for bringing the decoy in front of the lock screen from the lock, focus,
 * screen and call state and a try count. next keeps no state of its own, so the caller must count
 * tries and apply the delay constants.
 */
package com.lorvania.app.duress

/**
 * Getting the decoy in FRONT of the lock screen. Each check decides the next step
 * from whether the phone is locked, whether the decoy has focus, whether the screen
 * is on, how many tries were made and whether a call is in progress.
 */
internal object LockScreenCoverRules {

    /** Interval between checks. */
    const val CHECK_EVERY_MILLIS: Long = 2_000L

    /** Give up after this many tries. */
    const val MAX_TRIES: Int = 30

    /** Delay before the first check. */
    const val FIRST_CHECK_MILLIS: Long = 1_500L

    /** Delay before the screen is turned on again after turning it off. */
    const val WAKE_AFTER_MILLIS: Long = 700L

    enum class Step {
        /** Not locked, or the decoy already has focus: nothing to do. */
        DONE,
        /** Screen off or a call in progress: check again later. */
        WAIT,
        /** Ask for focus again. */
        ASK_AGAIN,
        /** Reopen the decoy. */
        REOPEN,
        /** Turn the screen off and on again. */
        SCREEN_OFF_AND_ON,
        /** Stop trying. */
        GIVE_UP,
    }

    /** The next step; the three countermeasures take turns by try number. */
    fun next(
        locked: Boolean,
        hasFocus: Boolean,
        screenOn: Boolean,
        tries: Int,
        inCall: Boolean = false,
    ): Step = when {
        !locked || hasFocus -> Step.DONE
        // A screen that is off or a call in progress only defers the attempt, and no
        // countermeasure is chosen for it.
        !screenOn || inCall -> Step.WAIT
        // The try limit is checked only after the DONE and WAIT cases, so those still come back
        // past 30 tries.
        tries >= MAX_TRIES -> Step.GIVE_UP
        else -> when (tries % 3) {
            // Tries cycle through the steps: 0 asks again, 1 turns the screen off and on, 2
            // reopens, and 3 asks again, continuing up to try 29.
            0 -> Step.ASK_AGAIN
            1 -> Step.SCREEN_OFF_AND_ON
            else -> Step.REOPEN
        }
    }
}
