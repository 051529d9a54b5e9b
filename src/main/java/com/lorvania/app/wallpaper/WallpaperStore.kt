/*
 * Keeps the rotator's state in one SharedPreferences file in device-protected storage. It stores
 * the enabled and configured flags, the lock-too preference, the time of the last successful
 * rotation, and the system ids of the last lock wallpaper set either as a shuffled picture or as a
 * plain color. WallpaperRotator reads the ids and the time before each rotation and writes them
 * back after each successful set. All writes use apply, so they return before the data reaches
 * disk.
 */
package com.lorvania.app.wallpaper

import android.content.Context
import android.content.SharedPreferences

/** Persists the rotator settings and last-rotation tick in device-protected storage. */
object WallpaperStore {

    private const val PREFS_NAME = "lorvania_wallpaper"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_CONFIGURED = "configured"
    private const val KEY_LAST_ROTATED = "last_rotated_at"
    private const val KEY_LOCK_TOO = "lock_too"
    private const val KEY_SHUFFLE_LOCK_ID = "shuffle_lock_id"
    private const val KEY_NEUTRAL_LOCK_ID = "neutral_lock_id"

    /** Whether the lock-screen wallpaper is rotated along with the home screen (user pref, default off). */
    fun lockToo(context: Context): Boolean = prefs(context).getBoolean(KEY_LOCK_TOO, false)

    fun setLockToo(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_LOCK_TOO, on).apply()
    }

    /**
     * System wallpaper id of the last lock-screen PICTURE LorvaNia set by matching the shuffle
     * (used to tell "it's still my shuffled pick" from "the user set their own lock screen").
     * -1 when none yet.
     */
    fun shuffleLockId(context: Context): Int = prefs(context).getInt(KEY_SHUFFLE_LOCK_ID, -1)

    /**
     * System wallpaper id of the last plain dark lock-screen COLOR LorvaNia set. Distinct from
     * [shuffleLockId]; -1 when none yet.
     */
    fun neutralLockId(context: Context): Int = prefs(context).getInt(KEY_NEUTRAL_LOCK_ID, -1)

    /** Record that LorvaNia set the lock-screen wallpaper [id], as a neutral plain lock or a shuffled pick. */
    fun noteLockSet(context: Context, id: Int, neutral: Boolean) {
        // One id is written and the other removed, so at most one of the two lock ids is stored at
        // a time and the kind set last wins.
        prefs(context).edit()
            .putInt(if (neutral) KEY_NEUTRAL_LOCK_ID else KEY_SHUFFLE_LOCK_ID, id)
            .remove(if (neutral) KEY_SHUFFLE_LOCK_ID else KEY_NEUTRAL_LOCK_ID)
            .apply()
    }

    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        // This also marks the feature as configured, so a later ensureDefault never overrides the
        // user's explicit choice.
        prefs(context).edit()
            .putBoolean(KEY_ENABLED, enabled)
            .putBoolean(KEY_CONFIGURED, true)
            .apply()
    }

    /** Enable the feature and mark it configured on its first seed. Returns true only on that first call. */
    fun ensureDefault(context: Context): Boolean {
        val prefs = prefs(context)
        // Once the feature is configured, whether by this seed or by setEnabled, the method writes
        // nothing and returns false.
        if (prefs.getBoolean(KEY_CONFIGURED, false)) return false
        prefs.edit()
            .putBoolean(KEY_ENABLED, true)
            .putBoolean(KEY_CONFIGURED, true)
            .apply()
        return true
    }

    /** Record that a rotation just succeeded (epoch millis). */
    fun noteRotated(context: Context) {
        // The value is wall-clock time; any positive value makes the lock rules treat the home
        // screen as having rotated before.
        prefs(context).edit().putLong(KEY_LAST_ROTATED, System.currentTimeMillis()).apply()
    }

    /**
     * A result of 0 means no successful rotation has been recorded yet.
     */
    fun lastRotatedAt(context: Context): Long = prefs(context).getLong(KEY_LAST_ROTATED, 0L)

    /** Device-protected so it can be read before the first unlock. */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.createDeviceProtectedStorageContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
