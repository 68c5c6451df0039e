/*
 * Checks the coupon flow against the in-process test server: seeded holdings, a claim in the
 * coupon center verified on the server and in the refreshed list, then the my-coupons pager read
 * tab by tab. Its three fragments are found by class, and the last step expects the use button to
 * start HomeActivity.
 */
package com.quavobex.taole

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.quavobex.taole.server.UserCoupon
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.activity.user.CouponCenterActivity
import com.quavobex.taole.ui.activity.user.MyCouponActivity
import com.quavobex.taole.ui.fragment.ExpiredCouponFragment
import com.quavobex.taole.ui.fragment.UnusedCouponFragment
import com.quavobex.taole.ui.fragment.UsedCouponFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The coupon center; my coupons: unused, used and expired tabs, and "use" going home. */
@RunWith(RobolectricTestRunner::class)
class CouponsTest : ServerTest() {

    /** A coupon's title is shown after its scope tag. */
    private fun List<String>.has(name: String) = any { it.endsWith(name) }

    @Test
    fun claimInTheCenterThenMyCouponsSortsThemByState() {
        val user = signIn()
        val state = TestServer.server.state
        // one coupon already used, one whose template has ended
        state.userCoupons += UserCoupon(state.userCoupons.size + 1, "CP0002", user.id, 1, "2026-11-20 10:00:00")
        // Each new holding's id is the list's size plus one, read before the add; a claim below is
        // stored with state 0, the unused state.
        state.userCoupons += UserCoupon(state.userCoupons.size + 1, "CP0006", user.id, 0, "2026-05-20 10:00:00")
        val home = TestServer.home()
        TestServer.clickTab(home, "我的")
        home.findViewById<View>(R.id.iv_profile_coupon_item).performClick()
        val center = TestServer.next(home, CouponCenterActivity::class.java)
        val list = center.findViewById<RecyclerView>(R.id.rv_coupon_list)
        // Waits until more than one row is bound, so the list has loaded before its texts are
        // read.
        TestServer.runUntil { (list.adapter?.itemCount ?: 0) > 1 }
        val shown = TestServer.texts(list)
        // 盲盒立减券 is expected to be absent from the center while the user holds it; the list is
        // passed as the failure message.
        assertTrue(shown.toString(), shown.has("新人通用券") && !shown.has("盲盒立减券"))

        // claiming the first one: the server holds it, and the center no longer offers it
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_coupon_use).performClick()
        // The claim answers asynchronously; the toast text marks its return.
        TestServer.runUntil { ShadowToast.getTextOfLatestToast() == "领取成功" }
        assertTrue(state.userCoupons.any { it.userId == user.id && it.couponId == "CP0001" && it.state == 0 })
        // The center refreshes after a claim, so the claimed title leaves the same list.
        TestServer.runUntil { !TestServer.texts(list).has("新人通用券") }

        center.findViewById<View>(R.id.ll_coupon_my_package).performClick()
        val mine = TestServer.next(center, MyCouponActivity::class.java)
        val pager = mine.findViewById<ViewPager>(R.id.vp_coupon_pager)
        val pages = listOf(UnusedCouponFragment::class.java, UsedCouponFragment::class.java, ExpiredCouponFragment::class.java)
        // Selects a page, settles the looper, then picks that page's fragment by class from all
        // attached fragments and returns every text under its view.
        fun tab(index: Int): List<String> {
            pager.currentItem = index
            TestServer.settle()
            return TestServer.texts(mine.supportFragmentManager.fragments.first { pages[index].isInstance(it) }.requireView())
        }
        // The unused page loads asynchronously, so tab(0) is retried until the claimed coupon
        // shows.
        TestServer.runUntil { tab(0).has("新人通用券") }
        assertTrue(tab(1).toString(), tab(1).has("盲盒立减券") && !tab(1).has("新人通用券"))
        assertTrue(tab(2).toString(), tab(2).has("过期体验券") && !tab(2).has("盲盒立减券"))

        // "use" goes home
        pager.currentItem = 0
        TestServer.settle()
        val unused = mine.supportFragmentManager.fragments.first { it is UnusedCouponFragment }.requireView()
            .findViewById<RecyclerView>(R.id.rv_coupon_list)
        unused.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_coupon_use).performClick()
        assertEquals(HomeActivity::class.java.name, shadowOf(mine).nextStartedActivity.component!!.className)
    }
}
