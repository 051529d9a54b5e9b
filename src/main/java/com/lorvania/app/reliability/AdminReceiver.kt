package com.lorvania.app.reliability

import android.app.admin.DeviceAdminReceiver

/** The app's device-admin receiver; its policy (res/xml/device_admin) uses wipe-data. */
class AdminReceiver : DeviceAdminReceiver()
