package com.lorvania.app.util

import android.util.Log

/** Android's log, where a log call never throws: a failing log is dropped, never the caller. */
object QuietLog {

    fun w(tag: String, msg: String, t: Throwable? = null) {
        runCatching { Log.w(tag, msg, t) }
    }

    fun i(tag: String, msg: String) {
        runCatching { Log.i(tag, msg) }
    }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        runCatching { Log.e(tag, msg, t) }
    }
}
