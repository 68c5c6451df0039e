/*
 * Exercises the home page's outward links: a tapped banner, deep links passed straight to
 * BannerNavigationUtils, the share and customer-service buttons, and invite friends, whose page is
 * also fetched from the test server over HTTP. Each started activity is read from the Robolectric
 * shadow of the home activity, and intents are compared by their extra values alone, so extra key
 * names do not matter.
 */
package com.quavobex.taole

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.hjq.umeng.UmengShare
import com.quavobex.taole.HomeTest.Companion.dialogWith
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.activity.mall.ProductDetailActivity
import com.quavobex.taole.ui.activity.mall.ShoppingCartActivity
import com.quavobex.taole.ui.activity.other.BrowserActivity
import com.quavobex.taole.ui.activity.user.CouponCenterActivity
import com.quavobex.taole.ui.activity.user.RankingListActivity
import com.quavobex.taole.ui.fragment.ProfileFragment
import com.quavobex.taole.utils.BannerNavigationUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Banner deep links, share, customer service, invite friends — all from the home page. */
@RunWith(RobolectricTestRunner::class)
class HomeLinksTest : ServerTest() {

    /**
     * Lists every extra value regardless of key; an intent with no extras yields an empty list.
     */
    private fun Intent.values(): List<Any?> = extras?.let { e -> e.keySet().map { e.get(it) } }.orEmpty()

    @Test
    fun bannerOpensItsTarget() {
        signIn()
        val home = TestServer.home()
        val banner = home.findViewById<com.youth.banner.Banner<*, *>>(R.id.banner_home)
        // the second banner (taoleApp://rank); the looping pager holds it at adapter position 2
        banner.viewPager2.setCurrentItem(2, false)
        TestServer.settle()
        (banner.viewPager2.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(RankingListActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun deepLinksParseToTheirTargets() {
        signIn()
        val home = TestServer.home()
        // nextStartedActivity removes the intent it returns, so each call sees only the activity
        // its own link started, or null when none was.
        fun open(link: String): Intent? { BannerNavigationUtils.handleBannerNavigation(home, link); return shadowOf(home).nextStartedActivity }
        val page = TestServer.server.url + "app_rule/?key=agreement"
        // The id is quoted inside the link, yet the extra must hold the bare CD0002, so parsing
        // has to strip the quotes.
        open("taoleApp://product?id=\"CD0002\"")!!.let {
            assertEquals(ProductDetailActivity::class.java.name, it.component!!.className)
            assertTrue(it.values().toString(), "CD0002" in it.values())
        }
        open("taoleApp://tab?index=3")!!.let {
            assertEquals(HomeActivity::class.java.name, it.component!!.className)
            // Index 3 reaches HomeActivity with the ProfileFragment class among its extras.
            assertTrue(ProfileFragment::class.java in it.values())
        }
        assertEquals(ShoppingCartActivity::class.java.name, open("taoleApp://cart")!!.component!!.className)
        assertEquals(CouponCenterActivity::class.java.name, open("taoleApp://myCoupons")!!.component!!.className)
        open("taoleApp://webview?url=$page")!!.let {
            assertEquals(BrowserActivity::class.java.name, it.component!!.className)
            assertTrue(page in it.values())
        }
        assertEquals(RankingListActivity::class.java.name, open("taoleApp://rank")!!.component!!.className)
        // the market tab needs points; other schemes, unknown hosts and links without their id open nothing
        assertNull(open("taoleApp://tab?index=2"))
        assertEquals("暂无权限访问集市页面", ShadowToast.getTextOfLatestToast())
        // The four links cover another scheme, an unknown host, a product link without an id, and
        // a tab index that is not a number.
        for (link in listOf("https://example.com/product?id=CD0001", "taoleApp://shop?id=CD0001", "taoleApp://product", "taoleApp://tab?index=x"))
            assertNull(link, open(link))
    }

    @Test
    fun shareGoesThroughTheShareService() {
        val home = TestServer.home()
        home.findViewById<View>(R.id.iv_share).performClick()
        TestServer.settle()
        // With no test result set, the share service reports a cancel; setting it to succeed turns
        // the next share into 分享成功.
        assertEquals("分享取消", ShadowToast.getTextOfLatestToast())
        UmengShare.setTestResultSucceed(true)
        home.findViewById<View>(R.id.iv_share).performClick()
        TestServer.settle()
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun customerServiceShowsItsDialog() {
        val home = TestServer.home()
        home.findViewById<View>(R.id.iv_customer_service).performClick()
        TestServer.settle()
        val dialog = dialogWith(R.id.iv_close)
        assertNotNull(dialog)
        dialog!!.findViewById<View>(R.id.iv_close).performClick()
        // Tapping the close icon dismisses the same dialog that dialogWith found.
        assertTrue(!dialog.isShowing)
    }

    @Test
    fun inviteFriendsOpensTheInvitePage() {
        val user = signIn()
        val home = TestServer.home()
        home.findViewById<View>(R.id.ll_home_tab_shape).performClick()
        // peekNextStartedActivity leaves the intent in the queue rather than removing it.
        TestServer.runUntil { shadowOf(home).peekNextStartedActivity() != null }
        val intent = shadowOf(home).peekNextStartedActivity()
        // The invite intent carries exactly one String extra, the page URL, which embeds the
        // activity id SA0005 and the signed-in user's id.
        val url = intent.values().filterIsInstance<String>().single()
        assertEquals(TestServer.server.url + "app_code/?activityId=SA0005&userId=${user.id}", url)
        TestServer.next(home, BrowserActivity::class.java)
        // the server's page shows the activity and the inviter's code as the hub shows it; an unknown activity is refused
        val page = java.net.URL(url).readText()
        assertTrue(page, page.contains("邀请领积分") && page.contains("邀请码：TL${user.id}"))
        // Swapping in an activity id the server does not know gets an HTTP 404 response.
        assertEquals(404, (java.net.URL(url.replace("SA0005", "SA9999")).openConnection() as java.net.HttpURLConnection).responseCode)
    }
}
