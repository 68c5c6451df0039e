package com.quavobex.taole

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quavobex.taole.server.TaoleServer
import com.quavobex.taole.server.boxes
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Test classes that drive the app extend this: the server starts, and the app's host setting points at it, first. A
 * class under another graphics mode runs in another sandbox, with its own server; each class points the setting anew.
 */
abstract class ServerTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            System.setProperty("taole.host", TestServer.server.url)
        }
    }
}

/**
 * Starts the replacement server on a free loopback port, points the app's host setting at it, and drives
 * the screens: runs the main looper until answers arrive, opens started activities, reads texts, saves screenshots.
 */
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

    /** Lets the app's timers run for [millis] of its time, and pending answers arrive. */
    fun advance(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        settle()
    }

    /** Runs the main looper until no request has been answered for a short while. */
    fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Opens the activity that [from] started last, as the system would; [recreated] also turns the phone once. */
    fun <T : Activity> next(from: Activity, type: Class<T>, recreated: Boolean = false): T {
        val intent: Intent = shadowOf(from).nextStartedActivity ?: error("no activity started from $from")
        assertTrue("started ${intent.component?.className}", intent.component?.className == type.name)
        val controller = Robolectric.buildActivity(type, intent).setup()
        if (recreated) controller.recreate()
        return controller.get().also { settle() }
    }

    /** Opens HomeActivity as the splash does, and lets its first requests answer. */
    fun home(): com.quavobex.taole.ui.activity.HomeActivity =
        Robolectric.buildActivity(com.quavobex.taole.ui.activity.HomeActivity::class.java).setup().get().also { advance(200) }

    /** Taps the bottom tab titled [title]. */
    fun clickTab(home: Activity, title: String) {
        val tabs = home.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_home_navigation)
        viewWithText(tabs, title)!!.let { (it.parent as? View)?.takeIf { p -> p.parent == tabs } ?: it }.performClick()
        settle()
    }

    /** Types [phone] on a login or bind-phone screen, asks for a code, and types the code the server sent; returns it. */
    fun enterPhoneAndCode(screen: Activity, phone: String): String {
        screen.findViewById<android.widget.EditText>(R.id.et_phone).setText(phone)
        // an earlier send's hint must not pass for this one's
        org.robolectric.shadows.ShadowToast.reset()
        screen.findViewById<View>(R.id.cv_get_code).performClick()
        // the code is stored before the answer reaches the app: wait for the app's own hint too
        runUntil { org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.startsWith("验证码已发送") == true }
        return server.state.smsCodes[phone]!!.code.also {
            screen.findViewById<android.widget.EditText>(R.id.et_code).setText(it)
        }
    }

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Dismisses the dialogs showing (a box page shows its rules on the first visit). */
    fun closeDialogs() {
        while (latestDialog() != null) { latestDialog()!!.dismiss(); settle() }
    }

    /** Taps [button] on a box page and returns the order dialog it opens, the agreement ticked. */
    fun orderDialog(page: Activity, button: Int): Dialog {
        closeDialogs()
        page.findViewById<View>(button).performClick()
        runUntil { latestDialog()?.findViewById<View>(R.id.btn_submit_order) != null }
        settle()
        return latestDialog()!!.also { it.findViewById<View>(R.id.iv_cart_radio).performClick() }
    }

    /** Runs [block], then puts the single boxes of [boxId] back as they were (other tests draw from them). */
    fun keeping(boxId: String, block: () -> Unit) {
        val singles = server.state.boxes.singlesOf(boxId)
        val saved = singles.map { LinkedHashMap(it.prizeMsg) to it.downNum }
        try { block() } finally {
            singles.zip(saved).forEach { (single, was) -> single.prizeMsg.putAll(was.first); single.downNum = was.second }
            server.state.boxes.random = java.util.Random()
        }
    }

    /** Has the server make a blind-box order (order_type 1) for [user], paid in peaches, as its draw route takes it. */
    fun drawOnServer(user: com.quavobex.taole.server.User, setup: com.google.gson.JsonObject.() -> Unit) =
        server.answer("orders/addorder", emptyMap(), com.google.gson.JsonObject().apply {
            addProperty("order_type", 1); addProperty("pay_way", 3); setup() }, user.id, null)

    /** The visible texts under [view], in order. */
    fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val own = (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
        val children = (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { texts(group.getChildAt(it)) } }
        return listOfNotNull(own) + (children ?: emptyList())
    }

    /** The visible view under [view] whose text is [text]. */
    fun viewWithText(view: View, text: String): View? {
        if (view.visibility != View.VISIBLE) return null
        if (view is TextView && view.text.toString() == text) return view
        return (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { viewWithText(group.getChildAt(it), text) } }
    }

    /** Saves what [view] shows as target/screens/[name].png (drawn in Robolectric's native graphics mode). */
    fun screenshot(view: View, name: String): File {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}

/** Signs a new server user in on the app's side as its login does (id as token, profile cached), with [scores] points. */
fun signIn(scores: Double = 0.0): com.quavobex.taole.server.User {
    val user = TestServer.server.state.addUser("138" + (10000000..99999999).random())
    user.scores = scores
    com.quavobex.taole.common.Constants.setCurrentUserId(user.id)
    com.quavobex.taole.common.Constants.saveUserInfo(
        com.google.gson.Gson().fromJson(TaoleServer.gson.toJson(user.detail()),
            com.quavobex.taole.http.api.user.UserBaseDetailApi.Bean::class.java))
    return user
}
