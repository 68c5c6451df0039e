/*
 * Drives PhoneCodeLoginActivity under Robolectric against the server that ServerTest and
 * TestServer provide, checking the client's login state in Constants and the EasyConfig token
 * header alongside the server's users and points claims. The main test reaches login from the 背包
 * tab's prompt, registers a random phone with an inviter's code, then logs in again as each user
 * and follows the inviter's points onto the detail and mall screens. The other tests cover a
 * refused agreement, a wrong code and empty fields.
 */
package com.quavobex.taole

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quavobex.taole.common.Constants
import com.quavobex.taole.server.points
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.activity.home.PointsMallActivity
import com.quavobex.taole.ui.activity.user.PointsDetailActivity
import com.quavobex.taole.ui.activity.login.PhoneCodeLoginActivity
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

/** SMS-code login from a login-gated tab (also with an invitation code), and its refusals. */
@RunWith(RobolectricTestRunner::class)
class LoginTest : ServerTest() {

    @Test
    fun smsCodeLoginFromAGatedTabCreatesTheUser() {
        val home = TestServer.home()
        TestServer.clickTab(home, "背包")
        // Logged out, the tab answers with a dialog; confirming it is what starts the login screen
        // picked up below.
        TestServer.latestDialog()!!.findViewById<View>(R.id.tv_delete_confirm).performClick()
        val login = TestServer.next(home, PhoneCodeLoginActivity::class.java)

        // A fixed 139 prefix and eight random digits give an 11-digit phone that the server is
        // unlikely to know already.
        val phone = "139" + (10000000..99999999).random()
        TestServer.enterPhoneAndCode(login, phone)
        // registering with another user's invitation code (TL… as the hub shows it)
        val inviter = TestServer.server.state.addUser("136" + (10000000..99999999).random())
        login.findViewById<EditText>(R.id.et_invite_code).setText("TL${inviter.id}")
        // the agreement is not ticked: its dialog asks, and agreeing logs in
        login.findViewById<View>(R.id.btn_login).performClick()
        TestServer.latestDialog()!!.findViewById<View>(R.id.tv_agreement_agree).performClick()
        // Login ends asynchronously: the wait holds until user info is stored, and the extra
        // second of clock lets delayed work after it, such as finishing the screen, run before the
        // checks.
        TestServer.runUntil { Constants.getUserInfo() != null }
        TestServer.advance(1000)

        // single fails if the login made no user or more than one for this phone.
        val user = TestServer.server.state.users.values.single { it.phone == phone }
        assertEquals(user.id, Constants.getCurrentUserId())
        // login state and token header change together
        assertTrue(Constants.isUserLoggedIn())
        assertEquals(user.id, com.hjq.http.EasyConfig.getInstance().headers["token"])
        assertEquals(phone, Constants.getUserInfo()!!.telephone)
        assertTrue(login.isFinishing)
        assertEquals(HomeActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // the inviter's 邀请领积分 counts the new user, and its points are credited at once
        assertEquals(inviter.id, user.inviterId)
        // Filtering by the inviter's id leaves just the claims credited to it: one SA0005 claim of
        // 100 with status 1.
        assertEquals(listOf(Triple("SA0005", 100, 1)), TestServer.server.state.points.claims.filter { it.userId == inviter.id }
            .map { Triple(it.activityId, it.score, it.status) })

        // Each call opens a fresh login screen with the agreement ticked, so no dialog interrupts,
        // and waits until the stored user's telephone is the one entered, which is how the account
        // switch is detected.
        fun logIn(phone: String) = Robolectric.buildActivity(PhoneCodeLoginActivity::class.java).setup().get().let { again ->
            TestServer.enterPhoneAndCode(again, phone)
            again.findViewById<EditText>(R.id.et_invite_code).setText("TL${inviter.id}")
            again.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
            again.findViewById<View>(R.id.btn_login).performClick()
            TestServer.runUntil { Constants.getUserInfo()?.telephone == phone }
            TestServer.advance(1000)
        }
        // a repeat login with the code adds nothing; the inviter, logged in, sees the points on 我的积分 and in the mall
        logIn(phone)
        logIn(inviter.phone)
        // 100 and not 200: the repeat login with the same invitation code credited no second
        // claim.
        assertEquals(100.0, inviter.scores, 0.0)
        val hub = TestServer.home()
        TestServer.clickTab(hub, "我的")
        hub.findViewById<View>(R.id.ll_profile_points).performClick()
        val detail = TestServer.next(hub, PointsDetailActivity::class.java)
        TestServer.runUntil { detail.findViewById<TextView>(R.id.tv_current_points).text.toString() == "100" }
        // Of the rows whose text mentions 积分, only the invitation entry may appear.
        assertEquals(listOf("邀请领积分"), TestServer.texts(detail.findViewById(R.id.rv_points_list)).filter { "积分" in it })
        hub.findViewById<View>(R.id.ll_home_tab_points_mall).performClick()
        val mall = TestServer.next(hub, PointsMallActivity::class.java)
        TestServer.runUntil { mall.findViewById<TextView>(R.id.tv_current_points).text.toString() == "100" }
    }

    @Test
    fun refusedAgreementOrWrongCodeLogsNobodyIn() {
        val login = Robolectric.buildActivity(PhoneCodeLoginActivity::class.java).setup().get()
        TestServer.settle()
        val phone = "137" + (10000000..99999999).random()
        // enterPhoneAndCode returns the code it typed, which the wrong-code step below derives
        // from.
        val code = TestServer.enterPhoneAndCode(login, phone)
        login.findViewById<View>(R.id.btn_login).performClick()
        TestServer.latestDialog()!!.findViewById<View>(R.id.tv_agreement_reject).performClick()
        TestServer.settle()
        assertEquals("需要同意协议才能登录", ShadowToast.getTextOfLatestToast())

        // ticked, but a wrong code: the server refuses and nobody is logged in
        login.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        // This code has four digits: adding one changes it, and "9999" is replaced by "1000"
        // instead of becoming five digits.
        login.findViewById<EditText>(R.id.et_code).setText(if (code == "9999") "1000" else (code.toInt() + 1).toString())
        login.findViewById<View>(R.id.btn_login).performClick()
        // The toast changing away from the agreement message is the sign that the server's refusal
        // has arrived.
        TestServer.runUntil { ShadowToast.getTextOfLatestToast() != "需要同意协议才能登录" }
        assertTrue(TestServer.server.state.users.values.none { it.phone == phone })
        assertFalse(Constants.isUserLoggedIn())
        assertFalse(login.isFinishing)
    }

    @Test
    fun aMissingPhoneOrCodeShakesItsFieldWithAHint() {
        val home = TestServer.home()
        TestServer.clickTab(home, "背包")
        TestServer.latestDialog()!!.findViewById<View>(R.id.tv_delete_confirm).performClick()
        val login = TestServer.next(home, PhoneCodeLoginActivity::class.java)

        login.findViewById<View>(R.id.cv_get_code).performClick()
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast())
        // The shake is seen as an animation set on the field.
        assertTrue(login.findViewById<EditText>(R.id.et_phone).animation != null)

        login.findViewById<EditText>(R.id.et_phone).setText("13712345678")
        login.findViewById<View>(R.id.btn_login).performClick()
        // With a phone but no code, login is refused on the client; the missing smsCodes entry
        // below confirms no code was ever requested for this number.
        assertEquals("验证码错误，请重新输入", ShadowToast.getTextOfLatestToast())
        assertTrue(login.findViewById<EditText>(R.id.et_code).animation != null)
        assertTrue(TestServer.server.state.smsCodes["13712345678"] == null)
    }
}
