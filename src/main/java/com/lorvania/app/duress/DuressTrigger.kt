package com.lorvania.app.duress

import android.app.admin.DevicePolicyManager
import android.content.Context

/** Carries out a duress action. */
internal object DuressTrigger {

    /**
     * Carries out [mode] for [source]. Returns true when the erase went through; a refused erase
     * is owed, to be tried again, and gives false.
     */
    fun fire(context: Context, mode: DuressMode, source: String): Boolean = when (mode) {
        DuressMode.WIPE -> try {
            val policy = context.getSystemService(DevicePolicyManager::class.java) ?: return false
            policy.wipeData(0)
            true
        } catch (e: SecurityException) {
            OwedWipe.owe(context, source)
            false
        }
    }
}
