/*
 * Tests the login paths: agreement links from the splash dialog and the login screen, a token the
 * server no longer knows, one-key login, and WeChat login with phone binding. The login screen is
 * reached the way a signed-out user reaches it, through the 背包 tab's login prompt, and the one-key
 * and WeChat SDKs are driven through their test hooks. Random phone numbers and union ids keep
 * each created user apart from others in the shared server state.
 */
package com.quavobex.taole

import android.content.Intent
import android.content.pm.PackageInfo
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.hjq.umeng.UmengLogin
import com.quavobex.taole.common.Constants
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.activity.login.BindPhoneActivity
import com.quavobex.taole.ui.activity.login.PhoneCodeLoginActivity
import com.quavobex.taole.ui.activity.other.SplashActivity
import com.quavobex.taole.ui.activity.user.AgreementActivity
import com.umeng.umverify.UMVerifyHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Agreements, token failure, one-key login, WeChat login, binding a phone to it. */
@RunWith(RobolectricTestRunner::class)
class LoginPathsTest : ServerTest() {

    /** The login screen, as a login-gated tab opens it. */
    private fun loginScreen(): PhoneCodeLoginActivity {
        // Opening the 背包 tab while signed out shows a prompt whose confirm button opens the login
        // screen.
        val home = TestServer.home()
        TestServer.clickTab(home, "背包")
        TestServer.latestDialog()!!.findViewById<View>(R.id.tv_delete_confirm).performClick()
        return TestServer.next(home, PhoneCodeLoginActivity::class.java)
    }

    /** The agreement screen [from] opened: it shows the server's article of that name. */
    private fun assertShowsArticle(from: android.app.Activity, name: String) {
        val agreement = TestServer.next(from, AgreementActivity::class.java)
        assertEquals(name, agreement.findViewById<TextView>(R.id.tv_title).text.toString())
        val web = shadowOf(agreement.findViewById<WebView>(R.id.wv_agreement_content))
        // The web view's data loads asynchronously, so the wait retries until it contains the
        // server's article text.
        TestServer.runUntil { web.lastLoadDataWithBaseURL?.data?.contains(TestServer.server.state.articles[name]!!) == true }
    }

    @Test
    fun agreementsOpenFromSplashAndLogin() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // A launcher intent starts the splash screen, which shows the agreement dialog.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        val link = TestServer.latestDialog()!!.findViewById<TextView>(R.id.tv_agreement_text)
        val text = link.text as Spanned
        val at = text.indexOf("《用户服务协议》")
        // Spans react to touch rather than performClick, so the span under the first character of
        // 《用户服务协议》 is invoked directly.
        text.getSpans(at, at + 1, ClickableSpan::class.java).single().onClick(link)
        // That link opens the article named APP用户协议.
        assertShowsArticle(splash, "APP用户协议")

        val login = loginScreen()
        login.findViewById<View>(R.id.tv_privacy_policy).performClick()
        assertShowsArticle(login, "APP隐私政策")
    }

    @Test
    fun aTokenTheServerNoLongerKnowsSendsToLoginWhereTheUserLogsBackIn() {
        val user = signIn()
        // Removing the user from the server leaves the client holding a token the server no longer
        // knows.
        TestServer.server.state.users.remove(user.id)
        val home = TestServer.home()
        TestServer.runUntil { home.isFinishing }
        val app = RuntimeEnvironment.getApplication()
        // Drains every activity started through the application, then picks the login screen among
        // them.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        val intent = started.first { it.component!!.className == PhoneCodeLoginActivity::class.java.name }

        // the dead token is still sent: the code and the login answer all the same
        val login = Robolectric.buildActivity(PhoneCodeLoginActivity::class.java, intent).setup().get()
        TestServer.enterPhoneAndCode(login, user.phone)
        login.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        login.findViewById<View>(R.id.btn_login).performClick()
        // The old user was removed, so logging in with the same phone creates a new user with a
        // different id.
        TestServer.runUntil { Constants.getCurrentUserId() != user.id }
        val again = TestServer.server.state.users.values.single { it.phone == user.phone }
        assertEquals(again.id, Constants.getCurrentUserId())

        val back = TestServer.home()
        TestServer.clickTab(back, "我的")
        // The hub shows the new user's nickname, and home stays open.
        TestServer.runUntil { again.nick in TestServer.texts(back.window.decorView) }
        assertFalse(back.isFinishing)
    }

    @Test
    fun oneKeyLoginIsCancelledWithoutATokenAndLogsInWithOne() {
        val login = loginScreen()
        // the screen tries one-key login as it opens: the carrier's page is cancelled, the SMS screen stays
        login.findViewById<View>(R.id.tv_one_click_login).performClick()
        TestServer.settle()
        assertEquals("一键登录已取消", ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)
        assertFalse(Constants.isUserLoggedIn())

        // 135 plus eight random digits gives an eleven-digit number unlikely to match another
        // test's user.
        val phone = "135" + (10000000..99999999).random()
        TestServer.server.state.oneTapPhones["carrier-$phone"] = phone
        // The one-key test hook now returns this token, which the server maps to the phone.
        UMVerifyHelper.setTestToken("carrier-$phone")
        login.findViewById<View>(R.id.tv_one_click_login).performClick()
        TestServer.runUntil { Constants.getUserInfo() != null }
        // Advances one second so steps the app schedules after login have run before the screen is
        // checked.
        TestServer.advance(1000)
        val user = TestServer.server.state.users.values.single { it.phone == phone }
        assertEquals(user.id, Constants.getCurrentUserId())
        assertTrue(login.isFinishing)
    }

    /** WeChat login of a WeChat user the server does not know: it must bind a phone. */
    private fun wechatLogin(unionid: String): Pair<PhoneCodeLoginActivity, BindPhoneActivity> {
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        val login = loginScreen()
        login.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        // The login test hook returns an identity with this union id and the nickname 微信用户.
        UmengLogin.setTestIdentity("openid-$unionid", unionid, "微信用户", "")
        login.findViewById<View>(R.id.iv_wechat_login).performClick()
        // Waits for the login answer to start the next screen.
        TestServer.runUntil { shadowOf(login).peekNextStartedActivity() != null }
        return login to TestServer.next(login, BindPhoneActivity::class.java)
    }

    @Test
    fun wechatUserWithoutAPhoneIsAskedToBindOne() {
        val unionid = "union-" + (10000000..99999999).random()
        val (login, _) = wechatLogin(unionid)
        assertFalse(login.isFinishing)
        assertFalse(Constants.isUserLoggedIn())
        // No user is created with this union id until a phone is bound.
        assertTrue(TestServer.server.state.users.values.none { it.unionid == unionid })
    }

    @Test
    fun bindingAPhoneLogsTheWechatUserIn() {
        val unionid = "union-" + (10000000..99999999).random()
        val (login, bind) = wechatLogin(unionid)
        val phone = "136" + (10000000..99999999).random()
        TestServer.enterPhoneAndCode(bind, phone)
        bind.findViewById<View>(R.id.btn_login).performClick()
        TestServer.runUntil { Constants.getUserInfo() != null }
        TestServer.advance(1000)

        val user = TestServer.server.state.users.values.single { it.phone == phone }
        // The new user carries the WeChat union id and nickname from the test identity.
        assertEquals(unionid, user.unionid)
        assertEquals("微信用户", user.nick)
        assertEquals(user.id, Constants.getCurrentUserId())
        // Both login screens close, and home is started.
        assertTrue(bind.isFinishing && login.isFinishing)
        assertEquals(HomeActivity::class.java.name, shadowOf(bind).nextStartedActivity.component!!.className)
    }
}
