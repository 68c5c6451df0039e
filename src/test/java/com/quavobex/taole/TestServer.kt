package com.quavobex.taole

import android.os.Looper
import com.quavobex.taole.server.TaoleServer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Starts the replacement server on a free loopback port and points the app's host setting at it. */
object TestServer {

    val server: TaoleServer by lazy {
        TaoleServer().start().also { System.setProperty("taole.host", it.url) }
    }

    /** Runs the main looper until [done] holds (answers arrive on worker threads, callbacks on the main thread). */
    fun runUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
