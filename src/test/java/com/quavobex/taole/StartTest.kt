/*
 * Robolectric tests of the app's start-up: privacy consent on the splash screen, the countdown to
 * home, the bottom tabs and their login gate, and the 我的 hub. `launch` starts the splash as the
 * launcher intent would, and `agree` ticks the box and accepts the consent dialog. Later tests
 * rely on the consent being remembered, since a second launch must show no dialog. The tab tests
 * compare the tab titles and the pager position before and after sign-in, and check that a
 * requested page is honoured by a home screen that is already open.
 */
package com.quavobex.taole

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.activity.other.SplashActivity
import com.quavobex.taole.ui.activity.user.AddressListActivity
import com.quavobex.taole.ui.activity.user.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Privacy consent, countdown to home, bottom tabs, the 我的 hub. */
@RunWith(RobolectricTestRunner::class)
class StartTest : ServerTest() {

    /**
     * Builds the splash with the same MAIN/LAUNCHER intent that a home-screen start sends.
     */
    private fun launch(): SplashActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    }

    /**
     * The box must be ticked before agreeing, or the dialog refuses. Settling afterwards lets the
     * splash begin its countdown.
     */
    private fun agree(splash: SplashActivity) {
        val dialog = TestServer.latestDialog()!!
        dialog.findViewById<View>(R.id.cb_agreement).performClick()
        dialog.findViewById<View>(R.id.btn_agree).performClick()
        TestServer.settle()
    }

    /**
     * Each adapter position is paired with the child view at the same index, so this assumes every
     * tab is laid out.
     */
    private fun tabTitles(home: HomeActivity): List<String> {
        val tabs = home.findViewById<RecyclerView>(R.id.rv_home_navigation)
        return (0 until tabs.adapter!!.itemCount).map { TestServer.texts(tabs.getChildAt(it)).joinToString() }
    }

    @Test
    fun firstLaunchAsksForConsentAndDecliningCloses() {
        val splash = launch()
        val dialog = TestServer.latestDialog()
        assertNotNull(dialog)
        // agreeing without ticking the box is refused
        dialog!!.findViewById<View>(R.id.btn_agree).performClick()
        // Agreeing without the box ticked shows a toast and leaves the dialog open.
        assertEquals("请阅读并同意协议", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.btn_disagree).performClick()
        assertTrue(splash.isFinishing)
    }

    @Test
    fun countdownOpensHomeAndLaterStartsSkipTheDialog() {
        val splash = launch()
        agree(splash)
        // The countdown label starts at 3 seconds, and 3000 ms later the splash has started
        // `HomeActivity`.
        assertEquals("跳过 3s", splash.findViewById<TextView>(R.id.tv_countdown).text.toString())
        TestServer.advance(3000)
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)

        // a later start shows no dialog; skip opens home at once
        val again = launch()
        // Consent is kept from the first launch, so no dialog opens this time.
        assertNull(TestServer.latestDialog())
        again.findViewById<View>(R.id.tv_countdown).performClick()
        assertEquals(HomeActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun backpackAndMarketTabsAreLoginGated() {
        val home = TestServer.home()
        assertEquals(listOf("首页", "背包", "我的"), tabTitles(home))
        TestServer.clickTab(home, "背包")
        val pager = home.findViewById<androidx.viewpager.widget.ViewPager>(R.id.vp_home_pager)
        // Signed out, choosing 背包 leaves the pager on page 0 and opens a dialog instead.
        assertEquals(0, pager.currentItem)
        assertNotNull(TestServer.latestDialog())

        signIn(scores = 10.0)
        // A new `HomeActivity` is built after signing in. 200 ms lets it settle before its tabs
        // are read.
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup().also { TestServer.advance(200) }
        val signedIn = controller.get()
        // Signing in adds the 集市 tab, so the tab list grows from three to four.
        assertEquals(listOf("首页", "背包", "集市", "我的"), tabTitles(signedIn))
        TestServer.clickTab(signedIn, "背包")
        assertEquals(1, signedIn.findViewById<androidx.viewpager.widget.ViewPager>(R.id.vp_home_pager).currentItem)

        // a page asked for while home is open is the one it turns to
        HomeActivity.start(signedIn, com.quavobex.taole.ui.fragment.ProfileFragment::class.java)
        // The intent that `start` produced is delivered back to the open activity as a new intent,
        // not as a fresh launch.
        controller.newIntent(shadowOf(signedIn).nextStartedActivity)
        TestServer.advance(100)
        // In the four-tab layout the profile page sits at index 3.
        assertEquals(3, signedIn.findViewById<androidx.viewpager.widget.ViewPager>(R.id.vp_home_pager).currentItem)
    }

    @Test
    fun profileHubShowsTheUserAndOpensItsRows() {
        val user = signIn()
        val home = TestServer.home()
        TestServer.clickTab(home, "我的")
        // Waiting for the nickname shows that the hub has loaded the signed-in user before its
        // rows are clicked.
        TestServer.runUntil { TestServer.viewWithText(home.window.decorView, user.nick) != null }
        home.findViewById<View>(R.id.iv_profile_setting).performClick()
        assertEquals(SettingActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.findViewById<View>(R.id.ll_profile_address).performClick()
        assertEquals(AddressListActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
