/*
 * Shows the account-security screen with three rows: a masked phone number, a WeChat binding row
 * and an account-cancellation entry. Each tap on the WeChat row reads Constants.userInfo to choose
 * between binding and unbinding. Binding starts Umeng WeChat authorization, and its onSucceed
 * callback posts the returned profile to BindThirdPartyApi. Unbinding asks for confirmation and
 * then posts UnbindThirdPartyApi. On success, both paths set the row text directly, reload the
 * user record through UserBaseDetailApi and save it into Constants, so the next tap takes the
 * other branch.
 */
package com.quavobex.taole.ui.activity.user

import android.util.Log
import android.view.View
import android.widget.TextView
import com.hjq.base.BaseDialog
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.hjq.http.listener.OnHttpListener
import com.hjq.umeng.Platform
import com.hjq.umeng.UmengClient
import com.hjq.umeng.UmengLogin
import com.hjq.widget.layout.SettingBar
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.user.BindThirdPartyApi
import com.quavobex.taole.http.api.user.UnbindThirdPartyApi
import com.quavobex.taole.http.api.user.UserBaseDetailApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.activity.login.BindPhoneActivity
import com.quavobex.taole.ui.dialog.CommonConfirmDialog

/**
 * description: 账号与安全
 */
class AccountSecurityActivity: AppActivity(), UmengLogin.OnLoginListener {
    /**
     * These views are looked up on first access, after the layout from getLayoutId is set, and
     * every use goes through a safe call.
     */
    private val phoneView: TextView? by lazy { findViewById(R.id.tv_bind_phone) }
    private val wechatView: SettingBar? by lazy { findViewById(R.id.sb_account_wechat) }
    private val cancelAccountView: SettingBar? by lazy { findViewById(R.id.sb_account_cancel) }

    override fun getLayoutId(): Int {
        return R.layout.account_security_activity
    }

    override fun initView() {
        // One listener is registered for all three rows, and onClick tells them apart by view id.
        setOnClickListener(R.id.sb_account_phone, R.id.sb_account_wechat, R.id.sb_account_cancel)
    }

    /**
     * Fills the screen from the cached Constants.userInfo; with no user or no telephone, the phone
     * label gets null text.
     */
    override fun initData() {
        // 设置手机号码
        phoneView?.text = Constants.userInfo?.telephone?.let { maskPhoneNumber(it) }
        
        // 检查微信绑定状态
        checkWechatBindStatus()
    }

    @SingleClick
    override fun onClick(view: View) {
        // Ids other than the three registered rows fall through with no action.
        when (view.id) {
            R.id.sb_account_phone -> {
                BindPhoneActivity.start(this)
            }
            R.id.sb_account_wechat -> {
                handleWechatBind()
            }
            R.id.sb_account_cancel -> {
                showCancelAccountDialog()
            }
        }
    }

    /**
     * 检查微信绑定状态
     */
    private fun checkWechatBindStatus() {
        val openId = Constants.userInfo?.weixinOpenId
        // A null openId and an empty openId both count as unbound.
        val isBound = !openId.isNullOrEmpty()
        
        // Only the right-hand text differs between the two states, and the row stays enabled
        // either way, so a tap can always bind or unbind.
        if (isBound) {
            wechatView?.setRightText("已绑定")
            wechatView?.isEnabled = true
        } else {
            wechatView?.setRightText("去绑定")
            wechatView?.isEnabled = true
        }
        
        Log.d("AccountSecurityActivity", "微信绑定状态: ${if (isBound) "已绑定" else "未绑定"}, openId: $openId, 可点击: ${!isBound}")
    }

    /**
     * 处理微信绑定/解绑
     */
    private fun handleWechatBind() {
        // The cached openId is read again instead of the row text, so the branch taken changes
        // only after loadUserInfo saves a fresh record.
        val openId = Constants.userInfo?.weixinOpenId
        val isBound = !openId.isNullOrEmpty()
        
        if (isBound) {
            // 已绑定，显示解绑确认对话框
            Log.d("AccountSecurityActivity", "当前微信已绑定，openId: $openId")
            CommonConfirmDialog.Builder(this)
                .setAccountUnbindStyle()
                .setListener(object: CommonConfirmDialog.OnListener {
                    override fun onCancel(dialog: BaseDialog?) {
                        Log.d("AccountSecurityActivity", "取消解绑微信")
                    }

                    // Unbinding starts only from confirm; cancel just logs.
                    override fun onConfirm(dialog: BaseDialog?) {
                        Log.d("AccountSecurityActivity", "确认解绑微信")
                        unbindWechatAccount()
                    }
                })
                .show()
        } else {
            // 未绑定，开始微信授权
            Log.d("AccountSecurityActivity", "当前微信未绑定，开始微信授权")
            // Authorization is not attempted without WeChat installed, and the method returns
            // after the toast.
            if (!UmengClient.isAppInstalled(this@AccountSecurityActivity, Platform.WECHAT)) {
                toast("请先安装微信")
                return
            }
            // This activity is passed as the listener, so the result arrives in onSucceed, onError
            // or onCancel below.
            UmengClient.login(this@AccountSecurityActivity, Platform.WECHAT, this)
        }
    }

    /**
     * 打开注销账号页面
     */
    private fun showCancelAccountDialog() {
        // Starts AccountCancellationActivity directly without showing any dialog.
        startActivity(AccountCancellationActivity::class.java)
    }

    /**
     * 手机号码打码处理
     */
    private fun maskPhoneNumber(phoneNumber: String): String {
        // Keeps the first three and last three characters with four asterisks between them, so
        // 13812345678 becomes 138****678. Shorter strings are returned as they are, so 12345 stays
        // 12345.
        return if (phoneNumber.length >= 6) {
            val start = phoneNumber.substring(0, 3)
            val end = phoneNumber.substring(phoneNumber.length - 3)
            "$start****$end"
        } else {
            phoneNumber
        }
    }

    /**
     * 第三方登录平台授权成功
     * @param platform                平台名称
     * @param data                    用户资料返回
     */
    override fun onSucceed(platform: Platform?, data: UmengLogin.LoginData?) {
        Log.d("AccountSecurityActivity", "微信授权成功")
        Log.d("AccountSecurityActivity", "昵称：${data?.name}")
        Log.d("AccountSecurityActivity", "性别：${data?.sex}")
        Log.d("AccountSecurityActivity", "openid：${data?.openid}")
        Log.d("AccountSecurityActivity", "unionid：${data?.unionid}")

        // 微信绑定
        val unionId = data?.unionid ?: ""
        // Missing fields fall back to empty strings and gender to 0, so the bind request is still
        // sent when authorization returns partial data.
        val gender = data?.sex?.toInt() ?: 0
        val openId = data?.openid ?: ""
        val nick = data?.name ?: ""
        val headPortrait = data?.avatar ?: ""
        bindWechatAccount(unionId, gender, openId, nick, headPortrait)
    }

    /**
     * 第三方登录平台授权失败
     * @param platform                平台名称
     * @param t                       错误对象
     */
    override fun onError(platform: Platform?, t: Throwable) {
        // Both authorization failure callbacks only show a toast and leave the row and the cached
        // user unchanged.
        toast("微信授权失败：${t.message}")
    }

    /**
     * 第三方登录平台授权取消
     * @param platform                平台名称
     */
    override fun onCancel(platform: Platform?) {
        toast("微信授权已取消")
    }

    /**
     * 绑定微信账号
     */
    private fun bindWechatAccount(unionId: String, gender: Int, openId: String, nick: String, headPortrait: String) {
        Log.d("AccountSecurityActivity", "开始绑定微信账号")
        Log.d("AccountSecurityActivity", "unionid: $unionId")
        Log.d("AccountSecurityActivity", "gender: $gender")
        Log.d("AccountSecurityActivity", "openid: $openId")
        Log.d("AccountSecurityActivity", "nick: $nick")
        Log.d("AccountSecurityActivity", "headPortrait: $headPortrait")

        EasyHttp.post(this)
            .api(BindThirdPartyApi().setWechatBind(unionId, gender, openId, nick, headPortrait))
            .request(object : HttpCallback<HttpData<BindThirdPartyApi.Bean?>>(this) {
                override fun onSucceed(data: HttpData<BindThirdPartyApi.Bean?>) {
                    // A 501 code is handled as a rejected bind: the server message is shown and
                    // neither the row nor the cached user is touched. Any other code that reaches
                    // onSucceed counts as success.
                    if (data.code == 501) {
                        toast(data.message)
                    } else {
                        toast("微信绑定成功")
                        wechatView?.setRightText("已绑定")
                        // The row text changes at once, but handleWechatBind keeps taking the bind
                        // branch until this reload saves a record with an openId.
                        loadUserInfo(Constants.currentUserId)
                    }
                }

                override fun onFail(e: Exception?) {
                    // Runs the base callback's failure handling first, then adds the retry toast.
                    super.onFail(e)
                    toast("微信绑定失败，请重试")
                }
            })
    }

    /**
     * 解绑微信账号
     */
    private fun unbindWechatAccount() {
        EasyHttp.post(this)
            .api(UnbindThirdPartyApi().setWechatUnbind())
            .request(object : HttpCallback<HttpData<UnbindThirdPartyApi.Bean?>>(this) {
                // Unlike the bind callback, this one checks no response code, so any response
                // delivered here is reported as a successful unbind.
                override fun onSucceed(data: HttpData<UnbindThirdPartyApi.Bean?>) {
                    toast("微信解绑成功")
                    wechatView?.setRightText("去绑定")
                    wechatView?.isEnabled = true
                    // The cached openId is cleared only when this reload succeeds, so until then a
                    // tap still opens the unbind dialog.
                    loadUserInfo(Constants.currentUserId)
                }

                override fun onFail(e: Exception?) {
                    super.onFail(e)
                    toast("微信解绑失败，请重试")
                }
            })
    }

    /**
     * 加载用户信息
     */
    private fun loadUserInfo(userId: String?) {
        // Uses a plain OnHttpListener that ignores failures, so a failed reload leaves
        // Constants.userInfo unchanged and the row text can disagree with the cached openId.
        EasyHttp.post(this).api(UserBaseDetailApi().setUserAccountId(userId))
            .request(object : OnHttpListener<HttpData<UserBaseDetailApi.Bean?>> {
                override fun onSucceed(result: HttpData<UserBaseDetailApi.Bean?>?) {
                    // Only a non-null result that reports success overwrites the cached user info.
                    if (result != null && result.isRequestSucceed) {
                        Constants.saveUserInfo(result.getData())
                    }
                }

                override fun onFail(e: Exception?) {}
            })
    }
}
