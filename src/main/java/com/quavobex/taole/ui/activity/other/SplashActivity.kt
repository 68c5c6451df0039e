/*
 * Startup screen that asks for privacy-agreement consent on first launch and then sends the user
 * to HomeActivity after a short skippable countdown. Crash-reporting and analytics SDKs are
 * initialized only once consent exists, either after agreeing in the dialog or on any later
 * launch. Deep-link URIs from the starting intent or from onNewIntent go to UMLink with
 * umlinkAdapter. onInstall stores install parameters before passing its URI to that same listener.
 * onLink then sends a "download" media report with the link's "id" value only when install
 * parameters were stored. Launch and consent flags are kept in the "app_config" SharedPreferences.
 */
package com.quavobex.taole.ui.activity.other

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.TextView

import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.hjq.http.EasyHttp
import com.hjq.http.lifecycle.ApplicationLifecycle
import com.hjq.http.listener.OnHttpListener
import com.hjq.umeng.UmengClient
import com.hjq.widget.view.SlantedTextView
import com.tencent.bugly.crashreport.CrashReport
import com.umeng.umlink.MobclickLink
import com.umeng.umlink.UMLinkListener
import com.quavobex.taole.R
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.other.MediaReportApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.other.AppConfig
import com.quavobex.taole.other.CrashHandler
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.activity.user.AgreementActivity
import com.quavobex.taole.ui.dialog.PrivacyAgreementDialog
import com.quavobex.taole.utils.ChannelUtils

import java.util.Locale

class SplashActivity : AppActivity() {

    companion object {
        private const val TAG = "SplashActivity"
        private const val AGREEMENT_PREF_KEY = "agreement_accepted"
        private const val FIRST_LAUNCH_KEY = "first_launch_completed"
    }

    /**
     * Kept in a field so both the skip button and onDestroy can cancel it. It is nulled after
     * cancelling, so a second cancel call does nothing.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Stops a second dialog from being stacked. It is cleared again on agree and on disagree.
     */
    private var isAgreementDialogShowing = false

    /**
     * AppLink 参数
     */
    private var mInstall_params: HashMap<String, String>? = null
    private val debugView: SlantedTextView? by lazy { findViewById(R.id.iv_splash_debug) }
    private val countdownText: TextView? by lazy { findViewById(R.id.tv_countdown) }

    override fun getLayoutId(): Int = R.layout.splash_activity

    /**
     * The link URI is handed to UMLink before the first-launch check, so it runs in both branches.
     */
    override fun initView() {
        val mUri = intent.data
        if (mUri != null) {
            MobclickLink.handleUMLinkURI(this, mUri, umlinkAdapter)
        }

        // Only FIRST_LAUNCH_KEY decides this. A missing key counts as a first launch, and later
        // launches skip the dialog and initialize the SDKs at once.
        if (isFirstLaunch()) {
            showPrivacyAgreementDialog()
        } else {
            startCountdown()
            Log.d(TAG, "非首次启动用户同意隐私协议开始")
            initThirdPartySdk()
            Log.d(TAG, "非首次启动用户同意隐私协议结束")
        }
    }

    /**
     * Links delivered to an instance that is already running take the same UMLink path as in
     * initView.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val intentUri = intent.data
        val mUri = intent.data
        if (mUri != null) {
            MobclickLink.handleUMLinkURI(this, mUri, umlinkAdapter)
        }
    }

    private fun startCountdown() {
        Log.d(TAG, "开始启动倒计时")

        // 创建2.5秒倒计时
        countDownTimer = object : CountDownTimer(2500, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division plus one rounds the seconds up. With 2500 ms total and a 1000
                // ms interval, ticks near 2500, 1500 and 500 ms left show 3s, 2s and 1s.
                val seconds = (millisUntilFinished / 1000).toInt() + 1
                countdownText?.text = "跳过 ${seconds}s"
                Log.d(TAG, "倒计时: ${seconds}s")
            }

            override fun onFinish() {
                Log.d(TAG, "倒计时结束，进入首页")
                enterHomePage()
            }
        }.start()

        // 点击跳过按钮
        countdownText?.setOnClickListener {
            Log.d(TAG, "用户点击跳过")
            cancelCountdown()
            enterHomePage()
        }
    }

    private fun cancelCountdown() {
        countDownTimer?.cancel()
        countDownTimer = null
    }

    /**
     * Finishing the splash keeps it out of the back stack, so pressing back in HomeActivity does
     * not return here.
     */
    private fun enterHomePage() {
        HomeActivity.start(this)
        finish()
    }

    override fun initData() {
        // The label shows the build type in upper case. INVISIBLE rather than GONE hides it in
        // non-debug builds but keeps its layout space.
        debugView?.let {
            it.text = AppConfig.getBuildType().uppercase(Locale.getDefault())
            // 测试版才显示
            if (AppConfig.isDebug()) {
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.INVISIBLE
            }
        }
    }

    override fun createStatusBarConfig(): ImmersionBar {
        return super.createStatusBarConfig()
            .hideBar(BarHide.FLAG_HIDE_BAR)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun initActivity() {
        // 如果当前 Activity 不在任务栈的根部，则不进行初始化操作
        if (!isTaskRoot) {
            // 检测当前 Activity 是否是从桌面 Launcher 点击进来的
            val intent = intent
            // A launcher MAIN intent reaching a splash that is not the task root means the app's
            // task already exists. Finishing here returns to that task, and returning early skips
            // super.initActivity().
            if (intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN == intent.action) {
                finish()
                return
            }
        }
        super.initActivity()
    }

    override fun onDestroy() {
        cancelCountdown()
        super.onDestroy()
    }


    /*以下为隐私协议相关功能*/

    /**
     * 显示隐私协议对话框
     */
    private fun showPrivacyAgreementDialog() {
        if (isAgreementDialogShowing) return

        isAgreementDialogShowing = true
        PrivacyAgreementDialog.Builder(this)
            .setOnAgreementClickListener(object : PrivacyAgreementDialog.OnAgreementClickListener {
                override fun onAgree() {
                    Log.d(TAG, "用户同意隐私协议")
                    // Both flags are written with apply(), which saves them asynchronously before
                    // the countdown and SDK initialization start.
                    saveAgreementAccepted(true)
                    setFirstLaunchCompleted()
                    isAgreementDialogShowing = false

                    // 开始启动倒计时
                    startCountdown()
                    Log.d(TAG, "首次启动用户同意隐私协议开始")
                    initThirdPartySdk()
                    Log.d(TAG, "首次启动用户同意隐私协议结束")

                    // 同意后延迟2秒再获取安装参数
                    Handler().postDelayed({
                        MobclickLink.getInstallParams(this@SplashActivity, umlinkAdapter)
                    }, 2000)
                }

                override fun onDisagree() {
                    Log.d(TAG, "用户不同意隐私协议")
                    isAgreementDialogShowing = false
                    // The splash closes with no SDK set up. FIRST_LAUNCH_KEY stays unset, so the
                    // dialog appears again on the next launch.
                    finish()
                }

                override fun onUserAgreementClick() {
                    Log.d(TAG, "点击用户服务协议")
                    showUserAgreement()
                }

                override fun onPrivacyPolicyClick() {
                    Log.d(TAG, "点击隐私政策")
                    showPrivacyPolicy()
                }

                override fun onNeedCheckAgreement() {
                    Log.d(TAG, "需要勾选协议")
                    toast("请阅读并同意协议")
                }
            })
            .show()
    }

    /**
     * 检查是否是第一次启动
     */
    private fun isFirstLaunch(): Boolean {
        // The same "app_config" file is used by all four preference helpers.
        val prefs = getSharedPreferences("app_config", Context.MODE_PRIVATE)
        return !prefs.getBoolean(FIRST_LAUNCH_KEY, false)
    }

    /**
     * 设置第一次启动已完成
     */
    private fun setFirstLaunchCompleted() {
        getSharedPreferences("app_config", Context.MODE_PRIVATE)
            .edit()
            .putBoolean(FIRST_LAUNCH_KEY, true)
            .apply()
        Log.d(TAG, "设置首次启动已完成")
    }

    /**
     * 检查协议是否已同意
     */
    private fun isAgreementAccepted(): Boolean {
        val prefs = getSharedPreferences("app_config", Context.MODE_PRIVATE)
        // Returns false when consent was never saved.
        return prefs.getBoolean(AGREEMENT_PREF_KEY, false)
    }

    /**
     * 保存协议同意状态
     */
    private fun saveAgreementAccepted(accepted: Boolean) {
        getSharedPreferences("app_config", Context.MODE_PRIVATE)
            .edit()
            .putBoolean(AGREEMENT_PREF_KEY, accepted)
            .apply()
        Log.d(TAG, "保存协议同意状态: $accepted")
    }

    /**
     * 显示用户协议
     */
    private fun showUserAgreement() {
        AgreementActivity.start(this, "APP用户协议")
    }

    /**
     * 显示隐私政策
     */
    private fun showPrivacyPolicy() {
        // 使用相同的 AgreementActivity，传递不同的标题
        AgreementActivity.start(this, "APP隐私政策")
    }

    /**
     * 初始化第三方SDK
     */
    private fun initThirdPartySdk() {
        // 注册异常捕捉
        CrashHandler.register(application)

        // 初始化友盟统计
        UmengClient.init(application, AppConfig.isLogEnable())

        // 初始化 Bugly
        CrashReport.initCrashReport(application, AppConfig.getBuglyId(), AppConfig.isDebug())
    }

    var umlinkAdapter: UMLinkListener = object : UMLinkListener {
        override fun onLink(path: String, query_params: HashMap<String, String>) {
            Log.d("mob", "-----onLink-----")
            if (path.isNotEmpty()) {
                Log.d("mob", "-----onLink-----$path")
            }
            // Stays an empty string when the query has no "id" key.
            var channelId = ""
            if (!query_params.isEmpty()) {
                val params: Bundle = Bundle()
                query_params.keys.forEach {
                    params.putString(it, query_params[it])
                    // Only the "id" key is pulled out. For example, query {id=42, src=a} gives
                    // channelId "42", and every pair is still copied into the logged Bundle.
                    when (it) {
                        "id" -> {
                            channelId = params.getString(it).toString()
                        }
                    }
                }
                Log.d("mob", "-----onLink-----$params")
            }
            // Without stored install parameters the link is only logged and nothing is reported.
            if (mInstall_params != null && !mInstall_params!!.isEmpty()) {
                val params: Bundle = Bundle()
                mInstall_params?.keys?.forEach {
                    params.putString(it, mInstall_params?.get(it))
                }
                Log.d("mob", "-----onLink-----$params")
                Log.d("mob", "-----onLink----- 下载埋点上报开始====")
                reportMediaData("download", channelId)
                // The shared channel id is updated only on this reporting path.
                Constants.channelId = channelId
            }

        }

        override fun onInstall(install_params: HashMap<String, String>, uri: Uri) {
            // When both the map and the URI are empty there is nothing to record or forward.
            if (install_params.isEmpty() && uri.toString().length == 0) {
                return
            }
            // Non-empty install parameters replace any stored earlier.
            if (!install_params.isEmpty()) {
                mInstall_params = install_params
            }
            // mInstall_params is assigned before the URI is passed on with this same listener. A
            // resulting onLink call therefore already sees the stored parameters and can report.
            if (uri.toString().isNotEmpty()) {
                //进行UMLink链接处理，获取相应的参数，处理跳转逻辑
                MobclickLink.handleUMLinkURI(this@SplashActivity, uri, this);
            }
        }

        override fun onError(error: String) {
            Log.d("mob", error)
        }
    }

    private fun reportMediaData(eventName: String, channelId: String? = null) {
        Log.d("mob", "-----onLink----- 下载埋点上报成功 eventName ==$eventName")
        Log.d("mob", "-----onLink----- 下载埋点上报成功 channelId ==$channelId")

        // The request is bound to the application lifecycle rather than this activity, which may
        // finish before the response arrives. The store name comes from ChannelUtils for the
        // current context.
        EasyHttp.post(ApplicationLifecycle.getInstance())
            .api(
                MediaReportApi()
                    .setEventName(eventName)
                    .setChannelId(channelId)
                    .setStoreName(ChannelUtils.getChannelPlatformText(this))
            )
            .request(object : OnHttpListener<HttpData<MediaReportApi.Bean>> {
                override fun onSucceed(result: HttpData<MediaReportApi.Bean>) {
                    Log.d("mob", "-----onLink----- 下载埋点上报成功")
                }

                // Failures are dropped with no retry or log.
                override fun onFail(e: Exception) {
                }
            })
    }
}
