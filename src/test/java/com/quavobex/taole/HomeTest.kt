/*
 * Covers the home page's startup behaviour against the test server: feed slots, first-run and
 * later-start popups, the notice, coupon buttons, the ranking reward popup and the update check.
 * Which popups a start shows depends on the Constants flags for the first coupon and first notice
 * and on the server's state, so tests set those flags or reset ShadowDialog before calling
 * TestServer.home again. The companion's dialogWith and tap helpers are shared with the other test
 * classes.
 */
package com.quavobex.taole

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.quavobex.taole.common.Constants
import com.quavobex.taole.server.UserCoupon
import com.quavobex.taole.server.home
import com.quavobex.taole.server.now
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The home feed, first-run popups, notice, coupons from home, ranking popup, update check. */
@RunWith(RobolectricTestRunner::class)
class HomeTest : ServerTest() {

    companion object {
        /** The showing dialog whose layout holds [id]. */
        fun dialogWith(id: Int): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

        /** Taps [view] where its listener sits (a list row's text is tapped through its row). */
        fun tap(view: View) {
            var v = view
            // Climbs parents until one has a click listener; if none does, the cast of the
            // hierarchy's non-View root fails the test.
            while (!v.hasOnClickListeners()) v = v.parent as View
            v.performClick()
            // Settling lets any dialog or request the click posted run before the caller checks.
            TestServer.settle()
        }
    }

    private val server = TestServer.server

    @Test
    fun homeFeedShowsItsSlotsAndTabProducts() {
        val home = TestServer.home()
        assertEquals(2, home.findViewById<com.youth.banner.Banner<*, *>>(R.id.banner_home).realCount)
        assertTrue(home.findViewById<TextView>(R.id.marquee_announcement).text.contains("本页为淘乐的APP首页公告通知全文"))
        fun shown(list: Int) = TestServer.texts(home.findViewById(list))
        // 爆爆桃 and 攻略 cards (side by side, past the screen's width)
        fun count(list: Int) = home.findViewById<RecyclerView>(list).adapter!!.itemCount
        // Counts come from the adapters, since cards past the screen's width may not be laid out
        // as views.
        assertEquals(2, count(R.id.rv_bbt_blindbox_cards))
        assertEquals(4, count(R.id.rv_strategy_cards))
        assertTrue(shown(R.id.rv_bbt_blindbox_cards).toString(), shown(R.id.rv_bbt_blindbox_cards).contains("桃乐爆爆桃"))
        // The category texts must match in this exact order.
        assertEquals(listOf("推荐", "一番赏", "商品"), shown(R.id.rv_categories_main))

        // 商品 is tapped through its row, switching the product list to that category.
        tap(TestServer.viewWithText(home.findViewById(R.id.rv_categories_main), "商品")!!)
        val products = TestServer.texts(home.findViewById(R.id.rv_products))
        assertTrue(products.toString(), products.containsAll(listOf("星河猫咪手办", "机甲少年潮玩", "森林小鹿摆件")))

        // back to top (the button shows past 1000dp, further than this short page goes)
        val scroll = home.findViewById<NestedScrollView>(R.id.nested_scroll_view)
        // An oversized offset is clamped to the furthest reachable scroll position.
        scroll.scrollTo(0, 100_000)
        assertTrue(scroll.scrollY > 0)
        home.findViewById<View>(R.id.iv_float_good_top).performClick()
        // (Robolectric draws no frames: run the scroller's frames by hand)
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25)); scroll.computeScroll() }
        assertEquals(0, scroll.scrollY)
    }

    @Test
    fun firstRunDialogsByStart() {
        val user = signIn()
        // first start: the newcomer coupons, not the notice
        var home = TestServer.home()
        val coupons = dialogWith(R.id.rv_newcomer_coupons)!!
        assertNull(dialogWith(R.id.tv_notice_content))
        // claiming them all gives them to the user; the button then reads 去使用 and closes, bringing the notice
        val button = coupons.findViewById<TextView>(R.id.btn_newcomer_claim_all)
        // Ids of coupons with inventory left; claim-all must give the user exactly this set.
        val inStock = server.state.coupons.filter { it["inventory"].asInt > 0 }.map { it["Id"].asString }.toSet()
        button.performClick()
        // The button text changes once the claim answer arrives, so the wait keys on it.
        TestServer.runUntil { button.text.toString() == "去使用" }
        assertEquals(inStock, server.state.userCoupons.filter { it.userId == user.id }.map { it.couponId }.toSet())
        button.performClick()
        TestServer.settle()
        assertNotNull(dialogWith(R.id.tv_notice_content))

        // a start after one that closed the coupons but not the notice: the notice only
        Constants.setFirstNoticeShown(false)
        // Forgets the dialogs of the first start so dialogWith sees only the second start's.
        ShadowDialog.reset()
        home = TestServer.home()
        assertNull(dialogWith(R.id.rv_newcomer_coupons))
        dialogWith(R.id.tv_notice_content)!!.findViewById<View>(R.id.tv_notice_bottom).performClick()
        // Tapping the notice's bottom button records the notice as shown.
        assertTrue(Constants.hasShownFirstNotice())
    }

    @Test
    fun laterStartsOnlyCheckForNewCoupons() {
        val user = signIn()
        Constants.setFirstCouponShown(true)
        Constants.setFirstNoticeShown(true)
        // later starts only check for coupons the user can still claim
        server.state.coupons.forEach { c -> repeat(c["restrictive_num"].asInt) {
            server.state.userCoupons += UserCoupon(server.state.userCoupons.size + 1, c["Id"].asString, user.id, 0, now()) } }
        ShadowDialog.reset()
        TestServer.home()
        assertNull(dialogWith(R.id.rv_newcomer_coupons))
        assertNull(dialogWith(R.id.tv_notice_content))
        // Dropping the CP0001 holdings makes that coupon claimable again, which brings the popup
        // back on the next start.
        server.state.userCoupons.removeIf { it.userId == user.id && it.couponId == "CP0001" }
        TestServer.home()
        val offered = TestServer.texts(dialogWith(R.id.rv_newcomer_coupons)!!.window!!.decorView)
        assertTrue(offered.toString(), offered.any { it.contains("新人通用券") })
    }

    @Test
    fun noticeMarqueeOpensTheNotice() {
        Constants.setFirstCouponShown(true)
        Constants.setFirstNoticeShown(true)
        val home = TestServer.home()
        home.findViewById<View>(R.id.ll_announcement).performClick()
        TestServer.settle()
        val text = dialogWith(R.id.tv_notice_content)!!.findViewById<TextView>(R.id.tv_notice_content).text.toString()
        assertTrue(text, text.startsWith("APP首页公告通知"))
    }

    @Test
    fun homeButtonsClaimCoupons() {
        val user = signIn()
        Constants.setFirstCouponShown(true)
        Constants.setFirstNoticeShown(true)
        val home = TestServer.home()
        // Even with both flags set, the start offers coupons the signed-in user can still claim;
        // that popup is closed before the buttons are tried.
        dialogWith(R.id.rv_newcomer_coupons)!!.findViewById<View>(R.id.iv_newcomer_close).performClick()
        for (button in listOf(R.id.btn_newcomer_benefit, R.id.iv_coupon, R.id.ll_home_tab_get_coupon)) {
            ShadowDialog.reset()
            home.findViewById<View>(button).performClick()
            TestServer.settle()
            val dialog = dialogWith(R.id.rv_newcomer_coupons)
            assertNotNull(dialog)
            // Only the coupon-tab button's dialog claims; the other two are closed, so the count
            // of one below shows closing claims nothing.
            if (button == R.id.ll_home_tab_get_coupon) {
                dialog!!.findViewById<View>(R.id.btn_coupon_claim).performClick()
                TestServer.runUntil { ShadowToast.getTextOfLatestToast() == "领取成功" }
            } else dialog!!.findViewById<View>(R.id.iv_newcomer_close).performClick()
        }
        assertEquals(1, server.state.userCoupons.count { it.userId == user.id })
    }

    @Test
    fun signedOutClaimingAndInvitingAskForLogin() {
        val home = TestServer.home()
        val coupons = dialogWith(R.id.rv_newcomer_coupons)!!
        coupons.findViewById<View>(R.id.btn_newcomer_claim_all).performClick()
        TestServer.settle()
        // A signed-out claim closes the coupon popup and opens the login question dialog.
        assertTrue(!coupons.isShowing)
        assertEquals("是否去登录？", dialogWith(R.id.tv_delete_message)!!.findViewById<TextView>(R.id.tv_delete_message).text.toString())
        ShadowDialog.reset()
        home.findViewById<View>(R.id.ll_home_tab_shape).performClick()
        TestServer.settle()
        assertNotNull(dialogWith(R.id.tv_delete_message))
        // Inviting while signed out shows the same question and starts no activity.
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun rankingRewardMessageShowsOnce() {
        val user = signIn()
        val message = server.state.addMessage(user, 6, "排行榜奖励", "恭喜你获得周榜第1名，奖励已发放")
        TestServer.home()
        val dialog = dialogWith(R.id.tv_ranking_list_msg_info)!!
        assertEquals("恭喜你获得周榜第1名，奖励已发放", dialog.findViewById<TextView>(R.id.tv_ranking_list_msg_info).text.toString())
        // Showing the popup marks the kind-6 message read, which is why the start after it shows
        // nothing.
        assertTrue(message.isRead)
        // its customer-service button: no WeChat here, so the customer-service dialog
        dialog.findViewById<View>(R.id.tv_customer_service).performClick()
        TestServer.settle()
        val service = ShadowDialog.getLatestDialog()
        // The customer-service dialog is a separate, new dialog, found by its close icon.
        assertTrue(service.isShowing && service.findViewById<View>(R.id.iv_close) != null && service !== dialog)
        ShadowDialog.reset()
        TestServer.home()
        assertNull(dialogWith(R.id.tv_ranking_list_msg_info))
    }

    @Test
    fun updateDialogOnlyForANewerVersion() {
        val saved = server.state.home.appVersion
        try {
            // Each pair is a server version and whether it counts as newer than the installed one,
            // which the settings screen shows as v1.0.0. The expectations compare parts as
            // numbers: 0.9.10 and 1.0 are not newer, while 1.0.1 and 1.10 are, since 10 exceeds 0.
            for ((version, shows) in listOf("1.0.0" to false, "0.9.10" to false, "1.0" to false, "1.0.1" to true, "1.10" to true)) {
                // deepCopy leaves the saved object untouched so finally can restore it.
                server.state.home.appVersion = saved.deepCopy().apply { addProperty("lastversion", version) }
                ShadowDialog.reset()
                TestServer.home()
                assertEquals(version, shows, dialogWith(R.id.tv_update_details) != null)
            }
            // After the loop, the dialog from the last version, 1.10, is still showing.
            val text = TestServer.texts(dialogWith(R.id.tv_update_details)!!.window!!.decorView)
            assertTrue(text.toString(), text.any { it.contains("修复已知问题") })
        } finally {
            server.state.home.appVersion = saved
        }
    }
}
