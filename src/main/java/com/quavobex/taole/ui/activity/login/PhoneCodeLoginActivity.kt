/*
 * Runs a login screen with three routes: an SMS code sent to an 11-digit phone number, carrier
 * one-click login through the UMVerify SDK, and WeChat login through UmengClient. Every route that
 * completes a login does the same steps. It sets a "token" request header and
 * Constants.currentUserId from the returned userAccountId, then calls loadUserInfo, which saves
 * the profile and opens HomeActivity. It also calls reportMediaData with "register" or "login".
 * The one-click flow shares three fields: the helper, the token listener and mUIConfig. sdkInit
 * must run before BaseUIConfig.init and oneKeyLoginNow, and initData starts that sequence as soon
 * as the screen opens.
 */
package com.quavobex.taole.ui.activity.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.hjq.bar.OnTitleBarListener
import com.hjq.base.BaseDialog
import com.hjq.http.EasyConfig
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.view.ShapeTextView
import com.hjq.umeng.Constant
import com.hjq.umeng.Platform
import com.hjq.umeng.UmengClient
import com.hjq.umeng.UmengLogin
import com.hjq.umeng.config.AuthPageConfig
import com.hjq.widget.view.CountdownView
import com.umeng.umverify.UMVerifyHelper
import com.umeng.umverify.listener.UMTokenResultListener
import com.umeng.umverify.model.UMTokenRet
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.other.MediaReportApi
import com.quavobex.taole.http.api.user.AuthCodeLoginApi
import com.quavobex.taole.http.api.user.SendAuthCodeApi
import com.quavobex.taole.http.api.user.UserBaseDetailApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.manager.InputTextManager
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.activity.user.AgreementActivity
import com.quavobex.taole.ui.dialog.AgreementDialog
import com.quavobex.taole.ui.fragment.NewHomeFragment
import com.quavobex.taole.ui.helper.BaseUIConfig
import com.quavobex.taole.utils.ChannelUtils

/**
 * 手机验证码登录页
 */
class PhoneCodeLoginActivity : AppActivity(), TextView.OnEditorActionListener, UmengLogin.OnLoginListener {

    companion object {
        @com.quavobex.taole.aop.Log
        fun start(context: Context) {
            val intent = Intent(context, PhoneCodeLoginActivity::class.java)
            // Starting an activity from a non-Activity context such as the application requires
            // FLAG_ACTIVITY_NEW_TASK; from an Activity the screen simply joins the caller's task.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Each view is looked up with findViewById on first access, so it must not be read before the
     * layout is set. Each is nullable, so calls made through ?. are skipped when an id is absent
     * from the layout.
     */
    private val countryCodeView: TextView? by lazy { findViewById(R.id.tv_country_code) }
    private val phoneView: EditText? by lazy { findViewById(R.id.et_phone) }
    private val codeView: EditText? by lazy { findViewById(R.id.et_code) }
    private val inviteCodeView: EditText? by lazy { findViewById(R.id.et_invite_code) }

    /**
     * The countdown is started only after the send-code request succeeds, so a failed send leaves
     * the button usable for another try.
     */
    private val getCodeView: CountdownView? by lazy { findViewById(R.id.cv_get_code) }
    private val loginView: ShapeTextView? by lazy { findViewById(R.id.btn_login) }
    private val oneClickLoginView: View? by lazy { findViewById(R.id.tv_one_click_login) }
    private val wechatLoginView: View? by lazy { findViewById(R.id.iv_wechat_login) }

    private val agreementView: CheckBox? by lazy { findViewById(R.id.cb_agreement) }
    private val serviceTermsView: View? by lazy { findViewById(R.id.tv_service_terms) }
    private val privacyPolicyView: View? by lazy { findViewById(R.id.tv_privacy_policy) }

    /**
     * One-click state: sdkInit builds the listener and a helper, oneKeyLoginNow fetches the helper
     * again with that listener, and mUIConfig is built from the helper. mUIConfig must be non-null
     * before oneKeyLoginNow dereferences it.
     */
    private var mPhoneNumberAuthHelper: UMVerifyHelper? = null
    private var mTokenResultListener: UMTokenResultListener? = null
    private var mUIConfig: AuthPageConfig? = null
    override fun getLayoutId(): Int {
        return R.layout.phone_code_login_activity
    }

    override fun initView() {
        // Every listed view routes to onClick, which matches the clicked view against these same
        // lazily resolved fields.
        setOnClickListener(
            countryCodeView,
            getCodeView,
            loginView,
            oneClickLoginView,
            wechatLoginView,
            serviceTermsView,
            privacyPolicyView
        )

        // Pressing Done on the code field goes to onEditorAction, which triggers a login click
        // only if the button is enabled.
        codeView?.setOnEditorActionListener(this)
        // onEditorAction reads the same isEnabled state that this manager drives, so the keyboard
        // Done key and the button follow one gate.
        loginView?.let { view ->
            // 登录按钮状态控制，必须要填写手机号和验证码才能进行登录
            InputTextManager.with(this)
                .addView(phoneView)
                .addView(codeView)
                .setMain(view)
                .build()
        }
        // Only the right-hand title action closes the screen; left and title clicks do nothing
        // here.
        titleBar?.setOnTitleBarListener(object : OnTitleBarListener {
            override fun onLeftClick(titleBar: View?) {
            }

            override fun onTitleClick(titleBar: View?) {
            }

            override fun onRightClick(titleBar: View?) {
                finish()
            }
        })

    }

    override fun initData() {
        // The WeChat button stays visible only when the WeChat app is installed, so the WeChat
        // branch in onClick is reachable only in that case.
        if (!UmengClient.isAppInstalled(this, Platform.WECHAT)) {
            // 未安装微信时隐藏微信登录按钮
            wechatLoginView?.visibility = View.GONE
        }
        // The checkbox starts unchecked on every entry, so SMS login shows the agreement dialog
        // and WeChat login shows a toast until the user ticks it.
        agreementView?.isChecked = false

        // 初始化一键登录SDK
        sdkInit()
        // BaseUIConfig.init receives the helper that sdkInit just created, so this line must
        // follow sdkInit. oneKeyLoginNow then uses mUIConfig with !!. This path skips the
        // AppCompat check and the try/catch that the button path adds.
        mUIConfig = BaseUIConfig.init(Constant.UI_TYPE.CUSTOM_PINK, this, mPhoneNumberAuthHelper)
        oneKeyLoginNow()
    }
    @SingleClick
    override fun onClick(view: View) {
        when (view) {
            // Tapping the country code does nothing; the branch only stops the tap from reaching
            // other handling.
            countryCodeView -> {
            }
            getCodeView -> {
                // 获取验证码
                getVerificationCode()
            }
            loginView -> {
                // 执行登录
                performLogin()
            }
            oneClickLoginView -> {
                // 执行一键登录（运营商认证）
                performOneClickLogin()
            }
            // WeChat login needs the checkbox ticked beforehand; unlike SMS login, no dialog is
            // offered. The outcome comes back through this activity's onSucceed or onError.
            wechatLoginView -> {
                // 微信登录
                if (agreementView?.isChecked == true) {
                    UmengClient.login(this, Platform.WECHAT, this)
                } else {
                    toast("请先同意用户协议")
                }
            }
            serviceTermsView -> {
                // 查看服务条款
                AgreementActivity.start(this, "APP用户协议")
            }
            privacyPolicyView -> {
                // 查看隐私政策
                AgreementActivity.start(this, "APP隐私政策")
            }
        }
    }

    /**
     * 获取验证码
     */
    private fun getVerificationCode() {
        // When phoneView is null, the nullable text becomes the string "null" (length 4), which
        // fails the length check. Trimming lets " 13912345678 " pass as 11 digits.
        val phoneNumber = phoneView?.text.toString().trim()

        // 验证手机号
        if (phoneNumber.length != 11) {
            // 播放抖动动画
            phoneView?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake_anim))
            toast(R.string.common_phone_input_error)
            return
        }

        // 验证手机号格式
        if (!isValidPhone(phoneNumber)) {
            phoneView?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake_anim))
            toast("请输入正确的手机号")
            return
        }

        Log.d("PhoneCodeLogin", "发送验证码到手机号: $phoneNumber")

        // 发送验证码请求
        EasyHttp.post(this)
            .api(SendAuthCodeApi().setMobile_2(phoneNumber))
            .request(object : OnHttpListener<HttpData<SendAuthCodeApi.Bean>> {
                override fun onSucceed(result: HttpData<SendAuthCodeApi.Bean>) {
                    Log.d("PhoneCodeLogin", "验证码发送成功")
                    toast(R.string.common_code_send_hint)
                    getCodeView?.start()
                }

                override fun onFail(e: Exception?) {
                    Log.e("PhoneCodeLogin", "验证码发送失败: ${e?.message}")
                    toast("验证码发送失败，请重试")
                }
            })
    }

    /**
     * 验证手机号格式
     */
    private fun isValidPhone(phone: String): Boolean {
        // Matches exactly 11 digits, starting with 1 and with a second digit from 3 to 9.
        // "13912345678" matches; "12912345678" fails on its second digit.
        val phoneRegex = "^1[3-9]\\d{9}$"
        return phone.matches(phoneRegex.toRegex())
    }

    /**
     * 执行登录
     */
    private fun performLogin() {
        // Unlike getVerificationCode, these values are not trimmed and only their lengths are
        // checked; the phone pattern is not applied here.
        val phoneNumber = phoneView?.text.toString()
        val verificationCode = codeView?.text.toString()
        // An empty invite code is passed along as "", and executeLogin turns it into null for the
        // request.
        val invitationCode = inviteCodeView?.text.toString() ?: ""

        // 验证手机号
        if (phoneNumber.length != 11) {
            phoneView?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake_anim))
            toast(R.string.common_phone_input_error)
            return
        }

        // 验证验证码
        if (verificationCode.length != resources.getInteger(R.integer.sms_code_length)) {
            codeView?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake_anim))
            toast(R.string.common_code_error_hint)
            return
        }

        // 检查协议是否同意
        if (agreementView?.isChecked != true) {
            // 没有勾选协议，先显示协议弹框
            showLoginAgreementDialog(phoneNumber, verificationCode, invitationCode)
            return
        }

        // 协议已同意，直接执行登录
        executeLogin(phoneNumber, verificationCode, invitationCode)
    }

    /**
     * Consumes Done only when the login button exists and is enabled. Returning false otherwise
     * lets the default editor action run.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        when (actionId) {
            EditorInfo.IME_ACTION_DONE -> {
                if (loginView != null && loginView!!.isEnabled()) {
                    onClick(loginView!!)
                    return true
                }
            }
            else -> {
            }
        }
        return false
    }

    /**
     * Called by UmengClient after WeChat authorization succeeds. It sends the WeChat profile to
     * the login API without a phone number or code.
     */
    override fun onSucceed(platform: Platform?, data: UmengLogin.LoginData?) {
        // 调用用户登录接口
        Log.d("WechatLogin", "微信登录成功")
        Log.d("WechatLogin", "昵称：${data?.name}")
        Log.d("WechatLogin", "性别：${data?.sex}")
        Log.d("WechatLogin", "id：${data?.id}")
        Log.d("WechatLogin", "openid：${data?.openid}")
        Log.d("WechatLogin", "unionid：${data?.unionid}")
        Log.d("WechatLogin", "城市：${data?.city}")
        Log.d("WechatLogin", "省份：${data?.province}")
        Log.d("WechatLogin", "国家：${data?.country}")

        // 获取邀请码（如果有的话）
        val invitationCode = inviteCodeView?.text?.toString()

        // 不需要验证码的情况，直接使用微信数据调用登录接口
        val unionId = data?.unionid ?: ""
        // A null sex becomes gender 0, and null text fields become empty strings, so the request
        // never receives null for these.
        val gender = data?.sex?.toInt() ?: 0
        val openid = data?.openid ?: ""
        val nick = data?.name ?: ""
        val headPortrait = data?.avatar ?: ""

        // 调用新的微信登录API（不需要手机号和验证码）
        Log.d("WechatLogin", "调用微信登录API（不带手机号码和验证码）:")
        Log.d("WechatLogin", "invitationCode: ${invitationCode}")
        Log.d("WechatLogin", "unionid: ${data?.unionid}")
        Log.d("WechatLogin", "gender: ${data?.sex}")
        Log.d("WechatLogin", "openid: ${data?.openid}")
        Log.d("WechatLogin", "nick: ${data?.name}")
        Log.d("WechatLogin", "headPortrait: ${data?.avatar}")

        EasyHttp.post(this)
            .api(AuthCodeLoginApi().setWechatLoginWithoutPhone(
                invitationCode = if (invitationCode.isNullOrEmpty()) null else invitationCode,
                unionid = unionId,
                gender = gender,
                openid = openid,
                nick = nick,
                headPortrait = headPortrait
            ))
            .request(object : HttpCallback<HttpData<AuthCodeLoginApi.Bean>>(this@PhoneCodeLoginActivity) {
                override fun onSucceed(data: HttpData<AuthCodeLoginApi.Bean>) {
                    Log.d("WechatLogin", "微信登录API调用成功: ${data.data?.nick}")

                    // Response code 503 hands all WeChat fields to BindPhoneActivity so the login
                    // can continue there. In that case no header is set, no profile is loaded and
                    // this screen stays open. Any other code is treated as a completed login.
                    if (data.code == 503) {
                        // 跳转到绑定手机号码的界面
                        BindPhoneActivity.start(this@PhoneCodeLoginActivity,
                            inviteCodeView?.text?.toString().orEmpty(),
                            unionId,
                            gender,
                            openid,
                            nick,
                            headPortrait
                        )
                    } else {
                        // The header named "token" receives the userAccountId as a string. A null
                        // data body yields the text "null".
                        EasyConfig.getInstance().addHeader("token", data.data?.userAccountId.toString())
                        Constants.currentUserId = data.data?.userAccountId.toString()
                        loadUserInfo(data.data?.userAccountId.toString())
                        // Only an explicit true reports "register"; false or null reports "login".
                        if (data.data?.is_first_login == true) {
                            reportMediaData("register")
                        } else {
                            reportMediaData("login")
                        }
                    }
                }

                override fun onFail(e: Exception?) {
                    // Keeps the base HttpCallback failure handling, then adds a log and a toast.
                    super.onFail(e)
                    Log.e("WechatLogin", "微信登录API调用失败: ${e?.message}")
                    toast("登录失败，请重试")
                }
            })
    }

    override fun onError(platform: Platform?, t: Throwable) {
        // Called when WeChat authorization itself fails, before any request to the login API is
        // made.
        toast("登录失败：${t.message}")
    }

    /**
     * Checks by reflection that the AppCompatActivity class exists at runtime, and returns before
     * any SDK call if it does not. It then repeats initData's three steps, so each attempt builds
     * a fresh listener and helper.
     */
    fun oneKeyLogin() {
        Log.d("PhoneCodeLogin", "开始初始化一键登录SDK")
        
        // 检查是否有AppCompat依赖
        try {
            Class.forName("androidx.appcompat.app.AppCompatActivity")
            Log.d("PhoneCodeLogin", "AppCompat依赖检查通过")
        } catch (e: ClassNotFoundException) {
            Log.e("PhoneCodeLogin", "AppCompat依赖缺失，无法使用一键登录: ${e.message}")
            toast("一键登录功能暂时不可用，请使用其他登录方式")
            return
        }
        
        sdkInit()
        mUIConfig = BaseUIConfig.init(Constant.UI_TYPE.CUSTOM_PINK, this, mPhoneNumberAuthHelper)
        oneKeyLoginNow()
    }

    /**
     * The helper is fetched again with the current listener, so token results reach the listener
     * built by the latest sdkInit.
     */
    private fun oneKeyLoginNow() {
        // 每次进入授权页之前调用当前方法
        mPhoneNumberAuthHelper =
            UMVerifyHelper.getInstance(applicationContext, mTokenResultListener)
        // Throws if mUIConfig was never set, which is why both callers build it just before this
        // call.
        mUIConfig!!.configAuthPage()
        // The token is not returned here; it arrives later in mTokenResultListener's callbacks.
        getLoginToken(5000)
    }

    /**
     * 获取登录Token
     */
    fun getLoginToken(timeOut: Int) {
        // Requires the helper to be non-null, passes timeOut straight to the SDK, and delivers the
        // result through the listener given to getInstance.
        mPhoneNumberAuthHelper!!.getLoginToken(this, timeOut)
    }

    /**
     * 显示协议弹框
     */
    private fun showAgreementDialog() {
        // On agree, ticks the checkbox and restarts one-click login; on reject, only shows a toast
        // and leaves the state unchanged.
        AgreementDialog.Builder(this)
            .setLoginAgreementStyle()
            .setListener(object : AgreementDialog.OnListener {
                override fun onAgree(dialog: BaseDialog?) {
                    // 用户同意协议，继续执行一键登录
                    agreementView?.isChecked = true
                    Log.d("PhoneCodeLogin", "用户同意协议，开始一键登录")
                    performOneClickLogin()
                }

                override fun onReject(dialog: BaseDialog?) {
                    // 用户拒绝协议
                    Log.d("PhoneCodeLogin", "用户拒绝协议")
                    toast("需要同意协议才能使用一键登录")
                }
            })
            .show()
    }

    /**
     * 显示登录协议弹框（外部手机号登录）
     */
    private fun showLoginAgreementDialog(phone: String, code: String, inviteCode: String) {
        // The phone, code and invite code are captured when the dialog opens, so edits made while
        // it is showing are not used. Agreeing also ticks the checkbox, so the next attempt skips
        // the dialog.
        AgreementDialog.Builder(this)
            .setLoginAgreementStyle()
            .setListener(object : AgreementDialog.OnListener {
                override fun onAgree(dialog: BaseDialog?) {
                    // 用户同意协议，继续执行登录
                    Log.d("PhoneCodeLogin", "用户同意协议，自动勾选协议复选框")
                    agreementView?.isChecked = true  // 自动勾选协议复选框
                    executeLogin(phone, code, inviteCode)
                }

                override fun onReject(dialog: BaseDialog?) {
                    // 用户拒绝协议
                    Log.d("PhoneCodeLogin", "用户拒绝协议")
                    toast("需要同意协议才能登录")
                }
            })
            .show()
    }

    /**
     * 执行登录（外部手机号登录）
     */
    private fun executeLogin(phone: String, code: String, inviteCode: String) {
        // 隐藏软键盘
        hideKeyboard(currentFocus)

        // 调用登录接口
        EasyHttp.post(this)
            .api(
                AuthCodeLoginApi().setSmsCodeLogin(
                    phone,
                    code,
                    if (inviteCode.isNotEmpty()) inviteCode else null
                )
            )
            .request(object : HttpCallback<HttpData<AuthCodeLoginApi.Bean>>(this@PhoneCodeLoginActivity) {
                // Unlike the WeChat and one-click handlers, this checks isRequestSucceed. A
                // rejected login shows the server message, or a fallback, and stays on this
                // screen.
                override fun onSucceed(data: HttpData<AuthCodeLoginApi.Bean>) {
                    Log.d("PhoneCodeLogin", "验证码登录成功: ${data.data?.nick}")

                    if (data.isRequestSucceed) {
                        // 登录成功，保存token
                        EasyConfig.getInstance().addHeader("token", data.data?.userAccountId.toString())
                        Constants.currentUserId = data.data?.userAccountId.toString()
                        loadUserInfo(data.data?.userAccountId.toString())
                        if (data.data?.is_first_login == true) {
                            reportMediaData("register")
                        } else {
                            reportMediaData("login")
                        }
                    } else {
                        // 登录失败
                        Log.e("PhoneCodeLogin", "登录失败: ${data.message}")
                        toast(data.message ?: "登录失败，请重试")
                    }
                }

                override fun onFail(e: Exception?) {
                    super.onFail(e)
                    Log.e("PhoneCodeLogin", "验证码登录网络请求失败: ${e?.message}")

                    // Picks a message by case-insensitive substring of the exception message, and
                    // the first match wins. "Read timeout from server" gives the timeout text
                    // because "timeout" is tested before "server"; a null message falls to the
                    // generic text.
                    val errorMessage = when {
                        e?.message?.contains("timeout", true) == true -> "网络超时，请检查网络连接后重试"
                        e?.message?.contains("network", true) == true -> "网络连接失败，请检查网络设置"
                        e?.message?.contains("server", true) == true -> "服务器异常，请稍后重试"
                        else -> "登录失败，请重试"
                    }
                    toast(errorMessage)
                }
            })
    }

    /**
     * Shared final step of all login routes. It needs the caller to have set the token header and
     * currentUserId already. Only a successful response saves the profile and leaves the screen; a
     * null or rejected response keeps the user here.
     */
    internal fun loadUserInfo(userId: String) {
        EasyHttp.post(this)
            .api(UserBaseDetailApi().setUserAccountId(userId))
            .request(object : OnHttpListener<HttpData<UserBaseDetailApi.Bean>> {
                override fun onSucceed(result: HttpData<UserBaseDetailApi.Bean>?) {
                    if (result == null) {
                        Log.e("PhoneCodeLogin", "获取用户信息返回空数据")
                        toast("获取用户信息失败")
                    } else if (result.isRequestSucceed) {
                        // 登录成功，保存用户信息
                        Constants.saveUserInfo(result.data)
                        toast("登录成功")

                        // 延迟跳转到首页
                        postDelayed({
                            // 退出登录页面
                            mPhoneNumberAuthHelper?.quitLoginPage()
                            // 跳转到首页
                            HomeActivity.start(this@PhoneCodeLoginActivity, NewHomeFragment::class.java)
                            finish()
                        }, 1000)
                    } else {
                        Log.e("PhoneCodeLogin", "获取用户信息失败: ${result.message}")
                        toast(result.message ?: "获取用户信息失败")
                    }
                }

                override fun onFail(e: Exception?) {
                    Log.e("PhoneCodeLogin", "获取用户信息网络请求失败：${e?.message}")

                    // Same substring order as executeLogin's failure handler. The fallback
                    // includes the raw message, so a null message shows as "null".
                    val errorMessage = when {
                        e?.message?.contains("timeout", true) == true -> "获取用户信息超时，请重试"
                        e?.message?.contains("network", true) == true -> "网络连接失败，请检查网络设置"
                        e?.message?.contains("server", true) == true -> "服务器异常，请稍后重试"
                        else -> "获取用户信息失败：${e?.message}"
                    }
                    toast(errorMessage)
                }
            })
    }

    /**
     * 执行一键登录
     */
    private fun performOneClickLogin() {
        Log.d("PhoneCodeLogin", "开始执行一键登录")

        // 直接使用SDK，显示自定义界面
        try {
            // Catches exceptions thrown while setting up one-click login, such as a !! on a null
            // field, and turns them into a toast. Failures reported later through the token
            // listener are handled in sdkInit, not here.
            oneKeyLogin()
        } catch (e: Exception) {
            Log.e("PhoneCodeLogin", "一键登录初始化失败: ${e.message}")
            toast("一键登录功能暂时不可用，请使用其他登录方式")
        }
    }

    fun sdkInit() {
        // onTokenSuccess acts on two result codes and ignores all others. Any exception inside it,
        // including a null token hitting !!, is caught and only printed.
        mTokenResultListener = object : UMTokenResultListener {
            override fun onTokenSuccess(s: String) {
                try {
                    val tokenRet = UMTokenRet.fromJson(s)
                    if ("600001" == tokenRet.code) {
                        //唤起授权页成功回调
                        Log.d("PhoneCodeLogin", "唤起授权页成功：$s")
                    }
                    if ("600000" == tokenRet.code) {
                        //获取token成功回调
                        Log.d("PhoneCodeLogin", "获取token成功")
                        // The auth page config is released before the network login starts.
                        if (mUIConfig != null) {
                            mUIConfig!!.release()
                        }

                        val token = tokenRet.token
                        Log.d("PhoneCodeLogin", "获取token成功")

                        // 调用登录接口获取用户信息
                        // 优先使用保存的临时邀请码，如果没有则使用当前输入框的邀请码
                        val tempInviteCode = Constants.getTempInviteCode()
                        val currentInviteCode = inviteCodeView?.text?.toString()
                        // A non-empty saved temporary invite code wins over the field. With a
                        // saved "" and the field at "AB12", "AB12" is used; an empty or null final
                        // value is sent as null.
                        val finalInviteCode = if (tempInviteCode.isNotEmpty()) {
                            tempInviteCode
                        } else {
                            currentInviteCode
                        }

                        Log.d("PhoneCodeLogin", "获取邀请码 - 保存的: $tempInviteCode, 当前的: $currentInviteCode, 最终使用: $finalInviteCode")

                        EasyHttp.post(this@PhoneCodeLoginActivity)
                            .api(
                                AuthCodeLoginApi().setOneClickLogin(
                                    token!!,
                                    if (!finalInviteCode.isNullOrEmpty()) finalInviteCode else null,
                                    "android"
                                )
                            )
                            .request(object : HttpCallback<HttpData<AuthCodeLoginApi.Bean>>(this@PhoneCodeLoginActivity) {
                                // No isRequestSucceed check is made here. The temporary invite
                                // code is cleared only on this route, not after SMS or WeChat
                                // login.
                                override fun onSucceed(data: HttpData<AuthCodeLoginApi.Bean>) {
                                    Log.d("PhoneCodeLogin", "一键登录成功: ${data.data?.userAccountId}")

                                    // 登录成功，保存token
                                    EasyConfig.getInstance().addHeader("token", data.data?.userAccountId.toString())
                                    Constants.currentUserId = data.data?.userAccountId.toString()
                                    
                                    // 清除临时保存的邀请码，因为登录已经成功
                                    Constants.clearTempInviteCode()
                                    Log.d("PhoneCodeLogin", "一键登录成功，已清除临时邀请码")
                                    loadUserInfo(data.data?.userAccountId.toString())
                                    if (data.data?.is_first_login == true) {
                                        reportMediaData("register")
                                    } else {
                                        reportMediaData("login")
                                    }
                                }

                                // After the base handling it only logs. The temporary invite code
                                // is kept, so a later one-click attempt can reuse it.
                                override fun onFail(e: Exception?) {
                                    super.onFail(e)
                                    Log.e("PhoneCodeLogin", "一键登录失败: ${e?.message}")
                                }
                            })
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onTokenFailed(s: String) {
                // The auth page is closed before the result is parsed, so it closes even when the
                // JSON cannot be read.
                if (mPhoneNumberAuthHelper != null)
                    mPhoneNumberAuthHelper!!.quitLoginPage()
                //获取token失败回调
                try {
                    val tokenRet = UMTokenRet.fromJson(s)
                    if ("700000" == tokenRet?.code) {
                        //人为点击返回
                        Log.d("PhoneCodeLogin", "用户取消一键登录")
                        toast("一键登录已取消")
                    } else {
                        //其余为一键登录失败
                        Log.e("PhoneCodeLogin", "一键登录失败：$s")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Sits outside the try, so the UI config is released whatever code arrived and
                // even when parsing failed.
                if (mUIConfig != null) {
                    mUIConfig!!.release()
                }
            }
        }

        // This helper is created with the activity context; oneKeyLoginNow later fetches one with
        // applicationContext and the same listener.
        mPhoneNumberAuthHelper =
            UMVerifyHelper.getInstance(this, mTokenResultListener as UMTokenResultListener)
    }

    /**
     * Sends the event only when Constants.channelId is non-empty. It reads
     * Constants.currentUserId, so callers set that field before calling this. Success and failure
     * are both ignored, so a failed report never affects login.
     */
    internal fun reportMediaData(eventName: String) {
        if (!TextUtils.isEmpty(Constants.channelId)) {
            EasyHttp.post(this)
                .api(
                    MediaReportApi()
                        .setEventName(eventName)
                        .setChannelId(Constants.channelId)
                        .setUserId(Constants.currentUserId)
                        .setStoreName(ChannelUtils.getChannelPlatformText(this) )
                )
                .request(object : OnHttpListener<HttpData<MediaReportApi.Bean>> {
                    override fun onSucceed(result: HttpData<MediaReportApi.Bean>?) {
                    }

                    override fun onFail(e: Exception?) {
                    }
                })
        }
    }
}
