package com.lorvania.app.autoreboot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lorvania.app.duress.OwedWipe

/**
 * Pays an owed erase when its retry alarm fires, and at boot: the elapsed-time alarm does not
 * outlive a reboot, and the debt is readable before the first unlock.
 */
class AutoRebootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (val action = intent.action) {
            OwedWipe.ACTION_RETRY,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_BOOT_COMPLETED,
            -> OwedWipe.payIfOwed(context, action)
        }
    }
}
