/*
 * Binds a phone number to a WeChat sign-in. WeChat profile fields arrive as intent extras, and the
 * user enters a phone number, an SMS code and an optional invite code. Tapping the countdown view
 * validates the phone, asks the server whether it is already bound to WeChat, and requests an SMS
 * code only when it is not. The login button validates phone and code, runs the same check, then
 * posts the WeChat fields plus phone and code to the login API. On success the account id becomes
 * the "token" header and Constants.currentUserId, the user detail is fetched and saved, and a
 * second later this screen and PhoneCodeLoginActivity close and HomeActivity opens.
 */
package com.quavobex.taole.ui.activity.login

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.EditText
import com.hjq.bar.OnTitleBarListener
import com.hjq.http.EasyConfig
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.view.ShapeTextView
import com.hjq.widget.view.CountdownView
import com.hjq.widget.view.RegexEditText
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.other.MediaReportApi
import com.quavobex.taole.http.api.user.AuthCodeLoginApi
import com.quavobex.taole.http.api.user.MobileIsRegisterApi
import com.quavobex.taole.http.api.user.SendAuthCodeApi
import com.quavobex.taole.http.api.user.UserBaseDetailApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.manager.ActivityManager
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.fragment.NewHomeFragment
import com.quavobex.taole.utils.ChannelUtils

/**
 * desc   : 用户绑定手机号页面（微信登录后使用）
 */
class BindPhoneActivity : AppActivity() {

    /**
     * Extra keys shared by the two start overloads and initData; a key renamed in one place but
     * not the other leaves the field at its default.
     */
    companion object {
        private const val EXTRA_INVITATION_CODE = "invitation_code"
        private const val EXTRA_UNIONID = "unionid"
        private const val EXTRA_GENDER = "gender"
        private const val EXTRA_OPENID = "openid"
        private const val EXTRA_NICK = "nick"
        private const val EXTRA_HEAD_PORTRAIT = "head_portrait"

        /**
         * Starts the screen with no extras, so initData leaves every WeChat field empty and gender
         * at 0.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, BindPhoneActivity::class.java))
        }

        /**
         * Packs the WeChat authorization result into the intent that initData unpacks into the
         * private fields below.
         */
        fun start(
            context: Context,
            invitationCode: String,
            unionid: String,
            gender: Int,
            openid: String,
            nick: String,
            headPortrait: String
        ) {
            // Each putExtra key must match the getter in initData, including the Int type used for
            // gender.
            val intent = Intent(context, BindPhoneActivity::class.java)
            intent.putExtra(EXTRA_INVITATION_CODE, invitationCode)
            intent.putExtra(EXTRA_UNIONID, unionid)
            intent.putExtra(EXTRA_GENDER, gender)
            intent.putExtra(EXTRA_OPENID, openid)
            intent.putExtra(EXTRA_NICK, nick)
            intent.putExtra(EXTRA_HEAD_PORTRAIT, headPortrait)
            context.startActivity(intent)
        }
    }

    /**
     * Views are looked up lazily on first use and typed nullable, so every access below goes
     * through a safe call and silently does nothing if the layout lacks the id.
     */
    private val etPhone: RegexEditText? by lazy { findViewById(R.id.et_phone) }
    private val etCode: EditText? by lazy { findViewById(R.id.et_code) }
    private val cvGetCode: CountdownView? by lazy { findViewById(R.id.cv_get_code) }
    private val inviteCodeView: EditText? by lazy { findViewById(R.id.et_invite_code) }
    private val btnLogin: ShapeTextView? by lazy { findViewById(R.id.btn_login) }

    /**
     * Copies of the intent extras, filled in initData and read by both login methods; defaults
     * apply when the screen was started without them.
     */
    private var invitationCode: String = ""
    private var unionid: String = ""
    private var gender: Int = 0
    private var openid: String = ""
    private var nick: String = ""
    private var headPortrait: String = ""

    override fun getLayoutId(): Int = R.layout.bind_phone_activity

    override fun initView() {
        setOnClickListener(R.id.cv_get_code, R.id.btn_login)
    }

    override fun initData() {
        // 从Intent获取微信授权信息
        invitationCode = intent.getStringExtra(EXTRA_INVITATION_CODE) ?: ""
        // A missing string extra becomes an empty string rather than null, so later code only
        // needs isEmpty checks.
        unionid = intent.getStringExtra(EXTRA_UNIONID) ?: ""
        // A missing gender extra falls back to 0.
        gender = intent.getIntExtra(EXTRA_GENDER, 0)
        openid = intent.getStringExtra(EXTRA_OPENID) ?: ""
        nick = intent.getStringExtra(EXTRA_NICK) ?: ""
        headPortrait = intent.getStringExtra(EXTRA_HEAD_PORTRAIT) ?: ""
        
        Log.d("BindPhoneActivity", "接收到微信授权信息: nick=$nick, openid=$openid, unionid=$unionid")
        
        // 预填充邀请码
        if (invitationCode.isNotEmpty()) {
            // The invite field is prefilled only when a code came in; the user can still overwrite
            // it, and the typed value wins at login time.
            inviteCodeView?.setText(invitationCode)
        }
        
        // Only the right title-bar action closes the screen; left and title taps are no-ops.
        titleBar?.setOnTitleBarListener(object : OnTitleBarListener {
            override fun onLeftClick(view: View) {}

            override fun onTitleClick(view: View) {}

            override fun onRightClick(view: View) {
                finish()
            }
        })
    }

    /**
     * Handles both ids registered in initView; any other view id falls through the when without
     * effect.
     */
    @SingleClick
    override fun onClick(view: View) {
        when (view.id) {
            R.id.cv_get_code -> {
                Log.d("BindPhoneActivity", "点击获取验证码")
                getVerifyCode()
            }

            R.id.btn_login -> {
                Log.d("BindPhoneActivity", "点击绑定手机号")
                bindPhone()
            }
        }
    }

    private fun getVerifyCode() {
        // Trimmed input; a null view or an empty field both stop at the first toast.
        val phone = etPhone?.text?.toString()?.trim()
        if (phone.isNullOrEmpty()) {
            toast("请输入手机号")
            return
        }

        // Format check happens before any network call, so a malformed number never reaches the
        // server.
        if (!isValidPhone(phone)) {
            toast("请输入正确的手机号")
            return
        }

        // 在获取验证码前先检查手机号注册状态
        Log.d("BindPhoneActivity", "获取验证码前先检查手机号注册状态: $phone")
        // Only the weChat flag decides the outcome here. If the check request fails, the callback
        // receives all false and a code is still sent after the network toast.
        checkMobileIsRegister(phone) { isRegister, weChat, appleId ->
            if (weChat) {
                // 手机号已绑定
                toast("该手机号已绑定")
            } else {
                // 手机号未注册，发送验证码
                Log.d("BindPhoneActivity", "手机号未注册，发送验证码: $phone")
                sendVerifyCode(phone)
            }
        }
    }

    /**
     * 检查手机号注册状态
     */
    private fun checkMobileIsRegister(phone: String, callback: (Boolean, Boolean, Boolean) -> Unit) {
        // Wraps the registration lookup so both getVerifyCode and bindPhone can branch on its
        // three flags through the callback.
        Log.d("BindPhoneActivity", "调用手机号注册检查API: $phone")
        EasyHttp.post(this)
            .api(MobileIsRegisterApi().setTelephone(phone))
            .request(object : OnHttpListener<HttpData<MobileIsRegisterApi.Bean>> {
                override fun onSucceed(result: HttpData<MobileIsRegisterApi.Bean>?) {
                    val data = result?.data
                    // A null result or null data maps every flag to false, the same as a server
                    // answer of "not registered".
                    val isRegister = data?.getIsRegister() ?: false
                    val weChat = data?.weChat ?: false
                    val appleId = data?.appleId ?: false
                    Log.d("BindPhoneActivity", "手机号注册检查结果: isRegister=$isRegister, weChat=$weChat, appleId=$appleId")
                    callback(isRegister, weChat, appleId)
                }

                override fun onFail(e: Exception?) {
                    Log.e("BindPhoneActivity", "手机号注册检查失败: ${e?.message}")
                    toast("网络异常，请重试")
                    // The callback runs even on failure, so callers always continue after the
                    // toast.
                    callback(false, false, false) // 默认认为未注册
                }
            })
    }

    private fun sendVerifyCode(phone: String) {
        Log.d("BindPhoneActivity", "发送验证码到手机号: $phone")
        // The countdown starts only in onSucceed, so a failed send leaves the button ready for
        // another try.
        EasyHttp.post(this)
            .api(SendAuthCodeApi().setMobile_2(phone))
            .request(object : OnHttpListener<HttpData<SendAuthCodeApi.Bean>> {
                override fun onSucceed(result: HttpData<SendAuthCodeApi.Bean>?) {
                    Log.d("BindPhoneActivity", "验证码发送成功")
                    toast("验证码已发送")
                    cvGetCode?.start()
                }

                override fun onFail(e: Exception?) {
                    Log.e("BindPhoneActivity", "验证码发送失败: ${e?.message}")
                    toast("验证码发送失败，请重试")
                }
            })
    }

    /**
     * Validation order is phone present, phone format, code present, code exactly 4 characters;
     * the first failure shows its toast and stops.
     */
    private fun bindPhone() {
        val phone = etPhone?.text?.toString()?.trim()
        val code = etCode?.text?.toString()?.trim()

        if (phone.isNullOrEmpty()) {
            toast("请输入手机号")
            return
        }

        if (!isValidPhone(phone)) {
            toast("请输入正确的手机号")
            return
        }

        if (code.isNullOrEmpty()) {
            toast("请输入验证码")
            return
        }

        // The length check runs before code.toInt() in the login call, so "12345" or "123" never
        // reach the API.
        if (code.length != 4) {
            toast("请输入4位验证码")
            return
        }

        // 在绑定手机号前先检查注册状态
        Log.d("BindPhoneActivity", "绑定手机号前检查注册状态: $phone")
        // Both branches lead to the same login call with phone and code. A failed check still
        // proceeds to login after its toast.
        checkMobileIsRegister(phone) { isRegister, weChat, appleId ->
            if (weChat) {
                // 手机号已注册，直接微信登录
                Log.d("BindPhoneActivity", "手机号已注册，直接微信登录")
                performWechatLoginWithPhone(phone, code)
            } else {
                // 手机号未注册，需要验证码绑定
                Log.d("BindPhoneActivity", "手机号未注册，需要验证码绑定")
                performWechatLoginWithPhone(phone, code)
            }
        }
    }

    /**
     * 执行微信登录（使用页面传入的邀请码，不上报打点）
     */
    private fun performWechatLoginWithoutPhone(phone: String, code: String) {
        // Same request as the phone variant but takes the invite code only from the intent and
        // does no event reporting afterwards.
        Log.d("BindPhoneActivity", "调用微信登录API（不带手机号码和验证码）:")
        Log.d("BindPhoneActivity", "invitationCode: $invitationCode")
        Log.d("BindPhoneActivity", "unionid: $unionid")
        Log.d("BindPhoneActivity", "gender: $gender")
        Log.d("BindPhoneActivity", "openid: $openid")
        Log.d("BindPhoneActivity", "nick: $nick")
        Log.d("BindPhoneActivity", "headPortrait: $headPortrait")
        
        EasyHttp.post(this)
            .api(
                AuthCodeLoginApi().setWechatLogin(
                    if (invitationCode.isEmpty()) null else invitationCode,
                    unionid, gender, openid, nick, headPortrait, phone, code.toInt()
                )
            )
            .request(object : HttpCallback<HttpData<AuthCodeLoginApi.Bean>>(this) {
                override fun onSucceed(result: HttpData<AuthCodeLoginApi.Bean>) {
                    Log.d("BindPhoneActivity", "微信登录API调用成功: ${result.data?.nick}")
                    
                    // 保存用户信息
                    EasyConfig.getInstance().addHeader("token", result.data?.userAccountId.toString())
                    // Stored before loadUserInfo and before any report, since both read or depend
                    // on the current user id.
                    Constants.currentUserId = result.data?.userAccountId.toString()
                    
                    // 调用用户详情获取接口
                    loadUserInfo(result.data?.userAccountId.toString())
                }

                override fun onFail(e: Exception?) {
                    super.onFail(e)
                    Log.e("BindPhoneActivity", "微信登录API调用失败: ${e?.message}")
                    toast("登录失败，请重试")
                }
            })
    }

    /**
     * 执行微信登录（带手机号和验证码参数）
     */
    private fun performWechatLoginWithPhone(phone: String, code: String) {
        Log.d("BindPhoneActivity", "调用微信登录API（带手机号码和验证码）:")
        Log.d("BindPhoneActivity", "invitationCode: $invitationCode")
        Log.d("BindPhoneActivity", "unionid: $unionid")
        Log.d("BindPhoneActivity", "gender: $gender")
        Log.d("BindPhoneActivity", "openid: $openid")
        Log.d("BindPhoneActivity", "nick: $nick")
        Log.d("BindPhoneActivity", "headPortrait: $headPortrait")
        Log.d("BindPhoneActivity", "phoneNumber: $phone")
        Log.d("BindPhoneActivity", "smsCode: ****")

        // The typed invite code takes priority; if the field is empty the intent value is used,
        // and if that is empty too, null is sent.
        var invitationCode1 = inviteCodeView?.text.toString()
        if (invitationCode1.isEmpty()) {
            invitationCode1 = invitationCode
        }
        
        // 调用微信登录接口，传递完整的微信授权信息和新的手机号码、验证码参数
        EasyHttp.post(this)
            .api(
                AuthCodeLoginApi().setWechatLogin(
                    if (invitationCode1.isEmpty()) null else invitationCode1,
                    unionid, gender, openid, nick, headPortrait, phone, code.toInt()
                )
            )
            .request(object : HttpCallback<HttpData<AuthCodeLoginApi.Bean>>(this) {
                override fun onSucceed(result: HttpData<AuthCodeLoginApi.Bean>) {
                    Log.d("BindPhoneActivity", "微信登录API调用成功: ${result.data?.nick}")
                    
                    // 保存用户信息
                    EasyConfig.getInstance().addHeader("token", result.data?.userAccountId.toString())
                    // Must be set before reportMediaData below, which reads
                    // Constants.currentUserId for the report's user id.
                    Constants.currentUserId = result.data?.userAccountId.toString()
                    
                    // 调用用户详情获取接口
                    loadUserInfo(result.data?.userAccountId.toString())

                    // 上报打点
                    if (result.data?.is_first_login == true){
                        // 首次登录,上报注册行为类型
                        reportMediaData("register")
                    }else{
                        // 登录
                        reportMediaData("login")
                    }
                }

                override fun onFail(e: Exception?) {
                    // super.onFail hands the error to the base callback built with this activity
                    // before the local toast is shown.
                    super.onFail(e)
                    Log.e("BindPhoneActivity", "微信登录API调用失败: ${e?.message}")
                    toast("登录失败，请重试")
                }
            })
    }

    /**
     * Accepts exactly 11 digits starting with 1 and a second digit from 3 to 9; a number starting
     * "12" or with 10 digits fails.
     */
    private fun isValidPhone(phone: String): Boolean {
        val regex = "^1[3-9]\\d{9}$"
        return phone.matches(regex.toRegex())
    }

    /**
     * Final step of a successful login: fetches the account detail by id and, only when the
     * response reports success, saves it and leaves for the home screen.
     */
    private fun loadUserInfo(userId: String) {
        EasyHttp.post(this)
            .api(UserBaseDetailApi().setUserAccountId(userId))
            .request(object : OnHttpListener<HttpData<UserBaseDetailApi.Bean>> {
                override fun onSucceed(result: HttpData<UserBaseDetailApi.Bean>?) {
                    if (result != null) {
                        if (result.isRequestSucceed()) {
                            // Saving happens before the delayed navigation, so the home screen
                            // reads the fresh user info.
                            Constants.saveUserInfo(result.getData())

                            toast("登录成功")
                            // The one-second delay lets the success toast show before the screens
                            // close; PhoneCodeLoginActivity is closed through ActivityManager,
                            // then this screen, then HomeActivity opens on NewHomeFragment.
                            postDelayed({
                                ActivityManager.getInstance().finishActivity(PhoneCodeLoginActivity::class.java)
                                finish()
                                HomeActivity.start(context, NewHomeFragment::class.java)
                            }, 1000)
                        }
                    }
                }

                // On failure the user stays on this screen, with the token header and current user
                // id already set by the login step.
                override fun onFail(e: Exception?) {
                    Log.e("BindPhoneActivity", "获取用户信息失败: ${e?.message}")
                    toast("获取用户信息失败，请重试")
                }
            })
    }

    /**
     * 上报标准埋点事件
     */
    private fun reportMediaData(eventName: String) {
        // Reporting is skipped entirely when no channel id is known.
        if (!TextUtils.isEmpty(Constants.channelId)) {
            EasyHttp.post(this)
                .api(
                    MediaReportApi()
                        .setEventName(eventName)
                        .setChannelId(Constants.channelId)
                        .setUserId(Constants.currentUserId)
                        .setStoreName(ChannelUtils.getChannelPlatformText(this))
                )
                .request(object : OnHttpListener<HttpData<MediaReportApi.Bean>> {
                    // Success and failure are both ignored, so a failed report never affects the
                    // login flow.
                    override fun onSucceed(result: HttpData<MediaReportApi.Bean>?) {}

                    override fun onFail(e: Exception?) {}
                })
        }
    }
}
