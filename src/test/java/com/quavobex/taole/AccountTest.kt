/*
 * Drives the real screens under Robolectric against the test server. Each test signs in, opens
 * settings from the 我的 tab, then follows one account flow through its activities, checking the
 * app's stored state in Constants and EasyConfig and, where relevant, the server's own record.
 * Each step takes the activity started by the previous click through TestServer.next, so the
 * clicks must happen in the order shown.
 */
package com.quavobex.taole

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.hjq.http.EasyConfig
import com.quavobex.taole.common.Constants
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.activity.login.BindPhoneActivity
import com.quavobex.taole.ui.activity.login.PhoneCodeLoginActivity
import com.quavobex.taole.ui.activity.user.AccountCancellationActivity
import com.quavobex.taole.ui.activity.user.AccountSecurityActivity
import com.quavobex.taole.ui.activity.user.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Logout from the settings, and account cancellation. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : ServerTest() {

    /**
     * Returns the settings screen started by the profile tab's settings icon.
     */
    private fun settings(): SettingActivity {
        val home = TestServer.home()
        TestServer.clickTab(home, "我的")
        home.findViewById<View>(R.id.iv_profile_setting).performClick()
        return TestServer.next(home, SettingActivity::class.java)
    }

    @Test
    fun logoutDropsTheTokenAndGatedTabsAskAgain() {
        signIn()
        val setting = settings()
        setting.findViewById<View>(R.id.btn_setting_logout).performClick()
        // Logout must open the login screen and clear the login flag, the cached user and the
        // token header together.
        assertEquals(PhoneCodeLoginActivity::class.java.name, shadowOf(setting).nextStartedActivity.component!!.className)
        assertFalse(Constants.isUserLoggedIn())
        assertNull(Constants.getUserInfo())
        assertNull(EasyConfig.getInstance().headers["token"])

        val home = TestServer.home()
        TestServer.clickTab(home, "背包")
        // The gated tab is refused: the pager stays on tab 0 and a confirm dialog appears instead.
        assertEquals(0, home.findViewById<androidx.viewpager.widget.ViewPager>(R.id.vp_home_pager).currentItem)
        assertNotNull(TestServer.latestDialog()!!.findViewById<View>(R.id.tv_delete_confirm))
    }

    @Test
    fun cancellationDisablesTheUser() {
        val user = signIn()
        val setting = settings()
        setting.findViewById<View>(R.id.sb_setting_account_security).performClick()
        val security = TestServer.next(setting, AccountSecurityActivity::class.java)
        security.findViewById<View>(R.id.sb_account_cancel).performClick()
        val cancellation = TestServer.next(security, AccountCancellationActivity::class.java)
        // The agreement text arrives later, so the button is pressed only once the full text is
        // shown.
        TestServer.runUntil {
            cancellation.findViewById<TextView>(R.id.tv_account_cancellation_content).text.contains("本页为淘乐的APP注销账号协议全文")
        }
        cancellation.findViewById<View>(R.id.btn_account_cancellation).performClick()
        // Confirms the dialog that the cancel button opens.
        TestServer.latestDialog()!!.findViewById<View>(R.id.tv_delete_confirm).performClick()
        // Waits until the server has disabled the user and the app has logged out.
        TestServer.runUntil { !user.enabled && !Constants.isUserLoggedIn() }
        assertEquals(HomeActivity::class.java.name, shadowOf(cancellation).nextStartedActivity.component!!.className)

        val detail = JsonObject().apply { addProperty("user_account_id", user.id) }
        // The server now answers the disabled user's detail request with code 1001.
        assertEquals(1001, TestServer.server.answer("user/basedetail", emptyMap(), detail, user.id, null).code)
    }

    @Test
    fun changingThePhoneMovesTheAccountToIt() {
        val user = signIn()
        val setting = settings()
        setting.findViewById<View>(R.id.sb_setting_account_security).performClick()
        val security = TestServer.next(setting, AccountSecurityActivity::class.java)
        security.findViewById<View>(R.id.sb_account_phone).performClick()
        val bind = TestServer.next(security, BindPhoneActivity::class.java)
        // Example: "135" plus a random eight-digit suffix gives an 11-digit number such as
        // 13512345678.
        val phone = "135" + (10000000..99999999).random()
        TestServer.enterPhoneAndCode(bind, phone)
        bind.findViewById<View>(R.id.btn_login).performClick()
        TestServer.runUntil { Constants.getUserInfo()?.telephone == phone }
        // Advances the test clock by 1000 after the new phone is cached, before the server record
        // is checked.
        TestServer.advance(1000)

        assertEquals(phone, user.phone)
        // The account keeps its id, and only its phone changes.
        assertEquals(user.id, Constants.getCurrentUserId())
    }
}
