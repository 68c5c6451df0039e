/*
 * Installs itself as the process-wide default handler for uncaught exceptions, wrapping whatever
 * handler was set before. Each crash is logged through Timber and then passed to that earlier
 * handler.
 */
package com.quavobex.taole.other

import android.app.Application
import timber.log.Timber

/** Logs uncaught exceptions, then hands them on to the previous handler. */
class CrashHandler private constructor(private val next: Thread.UncaughtExceptionHandler?) :
    Thread.UncaughtExceptionHandler {

    companion object {
        fun register(application: Application) {
            val current = Thread.getDefaultUncaughtExceptionHandler()
            // The type check makes a second register() call do nothing, so a CrashHandler never
            // wraps another CrashHandler.
            if (current !is CrashHandler) {
                Thread.setDefaultUncaughtExceptionHandler(CrashHandler(current))
            }
        }
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        Timber.e(throwable, "uncaught exception in %s", thread.name)
        next?.uncaughtException(thread, throwable)
    }
}
