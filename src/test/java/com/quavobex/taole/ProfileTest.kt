package com.quavobex.taole

import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.hjq.umeng.UmengLogin
import com.hjq.widget.layout.SettingBar
import com.luck.picture.lib.PictureSelector
import com.quavobex.taole.common.Constants
import com.quavobex.taole.other.AppConfig
import com.quavobex.taole.server.Images
import com.quavobex.taole.ui.activity.other.SplashActivity
import com.quavobex.taole.ui.activity.login.PhoneCodeLoginActivity
import com.quavobex.taole.ui.activity.user.AccountSecurityActivity
import com.quavobex.taole.ui.activity.user.EditProfileActivity
import com.quavobex.taole.ui.activity.user.SettingActivity
import com.umeng.umlink.MobclickLink
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/** Editing the profile from the 我的 hub, WeChat bind and unbind, channel attribution and event reports. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels: what 我的 draws
class ProfileTest : ServerTest() {

    /** Where Glide keeps a view's image request, which names the address it loads. */
    private val glideTag = com.bumptech.glide.R.id.glide_custom_view_target_tag

    private fun hub(): com.quavobex.taole.ui.activity.HomeActivity =
        TestServer.home().also { TestServer.clickTab(it, "我的") }

    /** The colour [view] draws at its centre. */
    private fun drawnCentre(view: View): Int {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(view.width / 2, view.height / 2)
    }

    /** The colour at the centre of an image's [bitmap]. */
    private fun centre(bitmap: Bitmap): Int = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)

    @Test
    fun editProfileFromTheHub() {
        val user = signIn()
        val home = hub()
        // with no avatar, 我的 draws the placeholder
        val placeholder = BitmapFactory.decodeResource(home.resources, R.drawable.my_avatar_placeholder_ic)
        TestServer.runUntil { drawnCentre(home.findViewById(R.id.iv_profile_avatar)) == centre(placeholder) }
        home.findViewById<View>(R.id.iv_profile_avatar).performClick()
        val edit = TestServer.next(home, EditProfileActivity::class.java)

        // a cancelled pick changes nothing
        val avatar = edit.findViewById<View>(R.id.iv_edit_profile_avatar)
        val shown = avatar.getTag(glideTag)
        edit.findViewById<View>(R.id.iv_edit_profile_camera).performClick()
        TestServer.settle()
        assertEquals("", user.headPortrait)
        assertSame(shown, avatar.getTag(glideTag))

        // the avatar: the gallery's stand-in hands back the test's PNG, whose bytes are uploaded at once and served
        // back at the new head_portrait, on the app's host, which the screen then loads
        val png = File(edit.cacheDir, "picked.png").apply { writeBytes(Images.png("picked")) }
        PictureSelector.setTestPickedImage(png.path)
        edit.findViewById<View>(R.id.iv_edit_profile_camera).performClick()
        TestServer.runUntil { ShadowToast.getTextOfLatestToast() == "头像上传成功" && user.headPortrait.isNotEmpty() }
        assertTrue(user.headPortrait, user.headPortrait.startsWith(AppConfig.getHostUrl() + "images/avatar_${user.id}_"))
        assertArrayEquals(png.readBytes(), URL(user.headPortrait).readBytes())
        assertTrue(avatar.getTag(glideTag).toString().contains("[model=${user.headPortrait}?t="))

        // an empty nickname is refused
        edit.findViewById<EditText>(R.id.et_edit_profile_nickname).setText(" ")
        edit.findViewById<View>(R.id.btn_edit_profile_save).performClick()
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast())

        edit.findViewById<EditText>(R.id.et_edit_profile_nickname).setText("桃子新名")
        edit.findViewById<View>(R.id.ll_edit_profile_female).performClick()
        edit.findViewById<View>(R.id.btn_edit_profile_save).performClick()
        TestServer.runUntil { edit.isFinishing }
        assertEquals("桃子新名", user.nick)
        assertEquals("女", user.gender)

        // back on the hub, the refreshed profile shows, the uploaded avatar with it
        val again = hub()
        TestServer.runUntil { again.findViewById<TextView>(R.id.tv_profile_nickname).text.toString() == "桃子新名" }
        val hubAvatar = again.findViewById<View>(R.id.iv_profile_avatar)
        assertTrue(hubAvatar.getTag(glideTag).toString().contains("[model=${user.headPortrait}?t="))
        // and 我的 draws the picked picture itself
        val picked = png.readBytes().let { centre(BitmapFactory.decodeByteArray(it, 0, it.size)) }
        TestServer.runUntil { drawnCentre(hubAvatar) == picked }
    }

    @Test
    fun bindAndUnbindWechatFromAccountSecurity() {
        val other = TestServer.server.state.addUser("136" + (10000000..99999999).random())
        other.unionid = "union-${other.id}"
        val user = signIn()
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        val home = hub()
        home.findViewById<View>(R.id.iv_profile_setting).performClick()
        val setting = TestServer.next(home, SettingActivity::class.java)
        setting.findViewById<View>(R.id.sb_setting_account_security).performClick()
        val security = TestServer.next(setting, AccountSecurityActivity::class.java)
        val wechat = security.findViewById<SettingBar>(R.id.sb_account_wechat)
        assertEquals("去绑定", wechat.rightText.toString())

        // a WeChat that is another user's is refused with the server's message
        UmengLogin.setTestIdentity("open-${other.id}", other.unionid, "微信用户", "")
        wechat.performClick()
        TestServer.runUntil { ShadowToast.getTextOfLatestToast() == "该微信已绑定其他账号" }
        assertNull(user.unionid)

        UmengLogin.setTestIdentity("open-${user.id}", "union-${user.id}", "微信用户", "")
        wechat.performClick()
        TestServer.runUntil { Constants.getUserInfo()?.weixinOpenId == "open-${user.id}" }
        assertEquals("union-${user.id}", user.unionid)
        assertEquals("已绑定", wechat.rightText.toString())

        // bound: a click asks to unbind, and confirming clears the binding
        wechat.performClick()
        TestServer.latestDialog()!!.findViewById<View>(R.id.tv_delete_confirm).performClick()
        TestServer.runUntil { Constants.getUserInfo()?.weixinOpenId.isNullOrEmpty() }
        assertNull(user.unionid)
        assertEquals("去绑定", wechat.rightText.toString())
    }

    @Test
    fun installChannelIsSavedAndReported() {
        MobclickLink.setTestInstall(mapOf("channel" to "huawei"), Uri.parse("https://taole.example/install?id=CH77"))
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        val dialog = TestServer.latestDialog()!!
        dialog.findViewById<View>(R.id.cb_agreement).performClick()
        dialog.findViewById<View>(R.id.btn_agree).performClick()
        TestServer.advance(2000)
        val reports = TestServer.server.state.mediaReports
        TestServer.runUntil { reports.any { it.get("channel_id")?.asString == "CH77" } }
        assertEquals("download", reports.last { it.get("channel_id")?.asString == "CH77" }.get("event_name").asString)
        assertEquals("CH77", Constants.channelId)
        TestServer.advance(1000)
        assertTrue(splash.isFinishing || shadowOf(splash).nextStartedActivity != null)

        // a later first login reports "register" with the channel and the new user
        val login = Robolectric.buildActivity(PhoneCodeLoginActivity::class.java).setup().get()
        TestServer.settle()
        val phone = "135" + (10000000..99999999).random()
        TestServer.enterPhoneAndCode(login, phone)
        login.findViewById<android.widget.CheckBox>(R.id.cb_agreement).isChecked = true
        login.findViewById<View>(R.id.btn_login).performClick()
        TestServer.runUntil { reports.any { it.get("event_name")?.asString == "register" && it.get("channel_id")?.asString == "CH77" } }
        val user = TestServer.server.state.users.values.single { it.phone == phone }
        assertEquals(user.id, reports.last { it.get("event_name")?.asString == "register" }.get("user_id").asString)
        // let the login finish before the next test signs someone else in
        TestServer.runUntil { Constants.getUserInfo()?.telephone == phone }
        TestServer.advance(1000)
    }
}
