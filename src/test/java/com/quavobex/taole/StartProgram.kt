/*
 * Runs the app's first launch under Robolectric at a fixed 360×760 dp screen and records each
 * screen it reaches. The replacement server's address is printed once before the run. The run then
 * goes through the privacy dialog, the splash countdown, home and each bottom tab. Each stop
 * passes through `show`, which saves a screenshot and prints the screen's texts.
 */
package com.quavobex.taole

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.activity.other.SplashActivity
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start (README: the start command): the replacement server, then the manifest's launcher
 * activity under Robolectric as a first launch would run it. Each screen reached is saved as
 * target/screens/<name>.png and its texts are printed. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartProgram {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            println("Replacement server at ${TestServer.server.url}")
        }
    }

    /**
     * Settles pending work first, so the screenshot and the printed texts match the same finished
     * frame.
     */
    private fun show(view: View, name: String) {
        TestServer.settle()
        val file = TestServer.screenshot(view, name)
        println("== $name ($file)")
        println(TestServer.texts(view).joinToString(" | "))
    }

    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        val privacy = TestServer.latestDialog()!!
        show(privacy.window!!.decorView, "01-privacy-dialog")
        privacy.findViewById<View>(R.id.cb_agreement).performClick()
        privacy.findViewById<View>(R.id.btn_agree).performClick()
        // 500 ms catches the splash mid-countdown. The later 3000 ms lets it reach home.
        TestServer.advance(500)
        show(splash.window.decorView, "02-splash-countdown")
        TestServer.advance(3000)
        val home = TestServer.next(splash, HomeActivity::class.java)
        show(home.window.decorView, "03-home")
        val tabs = home.findViewById<RecyclerView>(R.id.rv_home_navigation)
        // Only the tab views that exist as children are visited, by their child index.
        for (i in 0 until tabs.childCount) {
            val tab = tabs.getChildAt(i)
            val title = TestServer.texts(tab).joinToString()
            tab.performClick()
            TestServer.advance(1000)
            val dialog = TestServer.latestDialog()
            // A tab that opens a dialog is captured through that dialog. The dialog is then
            // dismissed so that it does not cover the next tab.
            show(dialog?.window?.decorView ?: home.window.decorView, "04-tab-${i + 1}-$title")
            dialog?.dismiss()
        }
    }
}
