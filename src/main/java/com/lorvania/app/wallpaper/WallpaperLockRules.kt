package com.lorvania.app.wallpaper

/**
 * What a rotation does with the lock screen, from the lock-too setting, the lock's current
 * wallpaper id and the ids LorvaNia stored when it last set the lock (-1 when none).
 */
internal object WallpaperLockRules {

    enum class Step {
        /** Set a shuffled picture on the lock screen. */
        SHUFFLE,
        /** Paint the plain dark lock in place of LorvaNia's art. */
        NEUTRAL,
        /** Leave the lock screen as it is. */
        LEAVE,
    }

    fun decide(
        lockTooOn: Boolean,
        currentLockId: Int,
        lastShuffleLockId: Int,
        lastNeutralLockId: Int,
        hasRotated: Boolean,
    ): Step = when {
        lockTooOn -> Step.SHUFFLE
        // The lock id could not be read: nothing is known, so nothing is touched.
        currentLockId == Int.MIN_VALUE -> Step.LEAVE
        // The lock still shows the shuffled picture LorvaNia set.
        lastShuffleLockId != -1 && currentLockId == lastShuffleLockId -> Step.NEUTRAL
        // The plain lock LorvaNia set is already there.
        lastNeutralLockId != -1 && currentLockId == lastNeutralLockId -> Step.LEAVE
        // A lock with no picture of its own shows home's art, which is LorvaNia's once home has
        // rotated before.
        currentLockId <= 0 && hasRotated -> Step.NEUTRAL
        // The user's own lock picture.
        else -> Step.LEAVE
    }
}
