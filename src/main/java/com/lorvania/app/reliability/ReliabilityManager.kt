/*
 * Answers whether AdminReceiver is an active device admin; when no DevicePolicyManager is
 * available, the null-safe call compared with true reports it as not active.
 */
package com.lorvania.app.reliability

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context

internal object ReliabilityManager {

    /** Whether the app's own device-admin receiver is active. */
    fun isDeviceAdminActive(context: Context): Boolean =
        context.getSystemService(DevicePolicyManager::class.java)
            ?.isAdminActive(ComponentName(context, AdminReceiver::class.java)) == true
}
