package com.quavobex.taole.other

import android.os.SystemClock

/** Tells whether this call follows the previous one within [TIME] ms (double back to exit). */
object DoubleClickHelper {

    private const val TIME = 1500L

    private var lastClickTime = 0L

    fun isOnDoubleClick(): Boolean {
        val now = SystemClock.uptimeMillis()
        val double = lastClickTime != 0L && now - lastClickTime < TIME
        lastClickTime = if (double) 0L else now
        return double
    }
}
