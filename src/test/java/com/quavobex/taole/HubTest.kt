/*
 * Drives the 我的 hub's message center and settings screens against the test server. The message
 * test seeds an order, a server-side draw and several messages, then taps each message kind and
 * checks the started screen or dialog and that the server marks the message read; the settings
 * test covers cache clearing, the agreement and permission screens, and the update button. Server
 * fields changed for a test are restored in finally.
 */
package com.quavobex.taole

import android.view.View
import android.widget.TextView
import com.hjq.widget.layout.SettingBar
import com.quavobex.taole.HomeTest.Companion.dialogWith
import com.quavobex.taole.HomeTest.Companion.tap
import com.quavobex.taole.server.home
import com.quavobex.taole.ui.activity.blindbox.BindBoxMsgPrizeAnnouncementActivity
import com.quavobex.taole.ui.activity.user.AgreementActivity
import com.quavobex.taole.ui.activity.user.AppPermissionsActivity
import com.quavobex.taole.ui.activity.user.CouponCenterActivity
import com.quavobex.taole.ui.activity.user.MessageNotificationActivity
import com.quavobex.taole.ui.activity.user.OrderDetailActivity
import com.quavobex.taole.ui.activity.user.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The message center and the settings, from the 我的 hub. */
@RunWith(RobolectricTestRunner::class)
class HubTest : ServerTest() {

    private val state = TestServer.server.state

    /**
     * Opens home and switches to the 我的 tab, returning the home activity so hub buttons can be
     * found on it.
     */
    private fun hub(): com.quavobex.taole.ui.activity.HomeActivity =
        TestServer.home().also { TestServer.clickTab(it, "我的") }

    @Test
    @Config(qualifiers = "h1200dp") // room for every row
    fun messageCenterListsMarksReadAndOpensEachKind() = TestServer.keeping("BB0001") {
        val user = signIn()
        val home = hub()
        // no messages yet
        home.findViewById<View>(R.id.iv_profile_msg).performClick()
        val empty = TestServer.next(home, MessageNotificationActivity::class.java)
        // Before any message is seeded, the center shows its empty-state view.
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.points_detail_no_data).visibility)

        val pickup = state.addOrder(user, 3, 2)
        // a draw paid in peaches: the server announces its win in a message (kind 3)
        user.currency = 100.0
        // The draw runs on the server, which then adds the win message itself; the user's currency
        // is set first so the draw can be paid.
        TestServer.drawOnServer(user) { addProperty("single_blindbox", "BB0001S1") }
        // Names of the commodities now in the backpack; the prize screen must show one of them.
        val prizes = state.backpack(user).map { state.commodityOf(state.sku(it.skuId)!!)["name"].asString }
        val logistics = state.addMessage(user, 5, "物流通知", "您的包裹已发货", pickup.id)
        val coupon = state.addMessage(user, 4, "优惠券到账", "新人通用券已放入卡包")
        // The win message is looked up rather than created, and single also requires the draw to
        // have added exactly one.
        val win = state.messages.single { it.userId == user.id && it.kind == 3 }
        state.addMessage(user, 6, "榜单通知", "恭喜你获得周榜第1名")
        val system = state.addMessage(user, 1, "系统通知", "欢迎来到淘乐")

        home.findViewById<View>(R.id.iv_profile_msg).performClick()
        val center = TestServer.next(home, MessageNotificationActivity::class.java)
        val list = center.findViewById<View>(R.id.rv_message_notification)
        assertTrue(TestServer.texts(list).containsAll(listOf("物流通知", "优惠券到账", "中奖通知", "榜单通知", "系统通知", "您的包裹已发货")))

        tap(TestServer.viewWithText(list, "物流通知")!!)
        shadowOf(center).nextStartedActivity.let {
            assertEquals(OrderDetailActivity::class.java.name, it.component!!.className)
            // The order id must be among the extras, under whatever key.
            assertTrue(it.extras!!.keySet().any { k -> it.extras!!.get(k) == pickup.id })
        }
        // Marking read reaches the server asynchronously, hence the wait.
        TestServer.runUntil { logistics.isRead }
        tap(TestServer.viewWithText(list, "优惠券到账")!!)
        assertEquals(CouponCenterActivity::class.java.name, shadowOf(center).nextStartedActivity.component!!.className)
        TestServer.runUntil { coupon.isRead }
        // A ranking message opens the ranking popup in place rather than a new screen.
        tap(TestServer.viewWithText(list, "榜单通知")!!)
        assertEquals("恭喜你获得周榜第1名",
            dialogWith(R.id.tv_ranking_list_msg_info)!!.findViewById<TextView>(R.id.tv_ranking_list_msg_info).text.toString())
        tap(TestServer.viewWithText(list, "中奖通知")!!)
        val prize = TestServer.next(center, BindBoxMsgPrizeAnnouncementActivity::class.java)
        TestServer.runUntil { prize.findViewById<TextView>(R.id.tv_box_name).text.toString() in prizes }
        // The prize screen's tips text is the win message's copywriting.
        assertEquals(win.copywriting, prize.findViewById<TextView>(R.id.tv_top_contnet_tips).text.toString())
        TestServer.runUntil { win.isRead }

        // 一键已读 marks the rest
        TestServer.viewWithText(center.window.decorView, "一键已读")!!.performClick()
        TestServer.runUntil { ShadowToast.getTextOfLatestToast() == "所有消息已标记为已读" }
        // The system message was never tapped, so 一键已读 is what marked it read.
        assertTrue(system.isRead)
    }

    @Test
    fun settingsAgreementsPermissionsCacheAndUpdate() {
        signIn()
        val home = hub()
        // A 300 KB file in the cache directory gives the cache row a non-zero size to clear.
        File(home.cacheDir, "pictures.bin").writeBytes(ByteArray(300 * 1024))
        home.findViewById<View>(R.id.iv_profile_setting).performClick()
        val settings = TestServer.next(home, SettingActivity::class.java)
        assertEquals("v1.0.0", settings.findViewById<TextView>(R.id.tv_update_ver_info).text.toString())
        // With no newer version on the server, the update button is hidden.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.tv_update_update).visibility)

        val cache = settings.findViewById<SettingBar>(R.id.sb_setting_cache)
        val before = cache.rightText.toString()
        cache.performClick()
        TestServer.runUntil { ShadowToast.getTextOfLatestToast() == "缓存已清除" }
        assertNotEquals(before, cache.rightText.toString())
        // After clearing, the cache row reads exactly 0K.
        assertEquals("0K", cache.rightText.toString())

        settings.findViewById<View>(R.id.sb_setting_privacy_agreement).performClick()
        shadowOf(settings).nextStartedActivity.let {
            assertEquals(AgreementActivity::class.java.name, it.component!!.className)
            // The privacy row passes the article name APP隐私政策 as an extra.
            assertTrue(it.extras!!.keySet().any { k -> it.extras!!.get(k) == "APP隐私政策" })
        }
        settings.findViewById<View>(R.id.sb_setting_app_permissions).performClick()
        val permissions = TestServer.next(settings, AppPermissionsActivity::class.java)
        assertTrue(TestServer.texts(permissions.window.decorView).containsAll(listOf("应用权限", "相机", "去设置")))

        // a newer version on the server: the update button shows and opens the update dialog
        val saved = state.home.appVersion
        try {
            state.home.appVersion = saved.deepCopy().apply { addProperty("lastversion", "1.2.0") }
            // The settings screen is opened again so it reads the raised version.
            home.findViewById<View>(R.id.iv_profile_setting).performClick()
            val again = TestServer.next(home, SettingActivity::class.java)
            again.findViewById<View>(R.id.tv_update_update).performClick()
            TestServer.settle()
            assertTrue(dialogWith(R.id.tv_update_details) != null)
        } finally {
            state.home.appVersion = saved
        }
    }
}
