package com.lorvania.app.duress

/** What a duress trigger does. */
internal enum class DuressMode {
    /** Erase the device. */
    WIPE,
}
