/*
 * Runs the settings screen: it wires each settings row and button to onClick, shows the current
 * cache size and app version, and asks the server for the latest version. initData shows the cache
 * size and local version, then posts the version request. A successful reply is stored in
 * versionInfo and compared with the local version to decide whether the update button shows. The
 * update button opens UpdateDialog only once that reply has arrived. onResume shows or hides the
 * logout button by login state each time the screen returns to the foreground.
 */
package com.quavobex.taole.ui.activity.user

import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.hjq.shape.view.ShapeTextView
import com.hjq.widget.layout.SettingBar
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.http.api.system.GetAppVersionApi
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.manager.CacheDataManager
import com.quavobex.taole.other.AppConfig
import com.quavobex.taole.ui.activity.login.PhoneCodeLoginActivity
import com.quavobex.taole.ui.dialog.UpdateDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingActivity : AppActivity() {
    
    // 账户安全设置
    private val accountSecurityView: SettingBar? by lazy { findViewById(R.id.sb_setting_account_security) }
    // 清理缓存设置
    internal val cleanCacheView: SettingBar? by lazy { findViewById(R.id.sb_setting_cache) }
    // APP平台资质
    private val platformQualificationView: SettingBar? by lazy { findViewById(R.id.sb_setting_platform_qualification) }
    // APP用户协议
    private val userAgreementView: SettingBar? by lazy { findViewById(R.id.sb_setting_user_agreement) }
    // APP隐私协议
    private val privacyAgreementView: SettingBar? by lazy { findViewById(R.id.sb_setting_privacy_agreement) }
    // 未成年人个人信息保护政策
    private val minorProtectionView: SettingBar? by lazy { findViewById(R.id.sb_setting_minor_protection) }
    // 个人信息收集清单
    private val personalInfoCollectionView: SettingBar? by lazy { findViewById(R.id.sb_setting_personal_info_collection) }
    // 第三方共享个人信息清单
    private val thirdPartySharingView: SettingBar? by lazy { findViewById(R.id.sb_setting_third_party_sharing) }
    // 应用权限
    private val appPermissionsView: SettingBar? by lazy { findViewById(R.id.sb_setting_app_permissions) }
    // 版本更新
    private val versionView: SettingBar? by lazy { findViewById(R.id.sb_setting_version) }
    // 关于我们
    private val aboutView: SettingBar? by lazy { findViewById(R.id.sb_setting_about) }
    // 退出登录按钮
    private val logoutButton: ShapeTextView? by lazy { findViewById(R.id.btn_setting_logout) }
    //版本号
    private val tvUpdateVerInfo: ShapeTextView? by lazy { findViewById(R.id.tv_update_ver_info) }
    //更新按钮
    private val tvUpdateStart: ShapeTextView? by lazy { findViewById(R.id.tv_update_update) }
    // 版本信息
    private var versionInfo: GetAppVersionApi.Bean? = null


    override fun getLayoutId(): Int {
        return R.layout.setting_activity
    }

    /**
     * Registers one listener for every clickable id; an id left out of this list never reaches
     * onClick even if it has a branch there, and a listed id with no branch is ignored.
     */
    override fun initView() {
        // 设置点击监听器
        setOnClickListener(
            R.id.sb_setting_account_security,
            R.id.sb_setting_cache,
            R.id.sb_setting_platform_qualification,
            R.id.sb_setting_user_agreement,
            R.id.sb_setting_privacy_agreement,
            R.id.sb_setting_minor_protection,
            R.id.sb_setting_personal_info_collection,
            R.id.sb_setting_third_party_sharing,
            R.id.sb_setting_app_permissions,
            R.id.sb_setting_version,
            R.id.sb_setting_about,
            R.id.btn_setting_logout,
            R.id.tv_update_update  // 版本更新
        )
    }

    /**
     * Done in onResume rather than initView so the logout button updates after returning from a
     * login or logout screen without recreating this activity.
     */
    override fun onResume() {
        super.onResume()
        // 根据登录状态控制退出按钮显示/隐藏
        if (!com.quavobex.taole.common.Constants.isUserLoggedIn()) {
            logoutButton?.visibility = View.GONE
        } else {
            logoutButton?.visibility = View.VISIBLE
        }

    }

    /**
     * The cache size is read once here and re-read after clearing, so it is not refreshed if the
     * cache grows while this screen stays open.
     */
    override fun initData() {
        // 初始化缓存大小显示
        cleanCacheView?.rightText = CacheDataManager.getTotalCacheSize(this)
        // 初始化APP版本的内容
        Log.d("SettingActivity", "初始化设置页面数据")
        // Shows the local version name with a "v" prefix, e.g. "1.2.3" becomes "v1.2.3".
        tvUpdateVerInfo?.text = "v${AppConfig.getVersionName()}"
        // 调用版本升级接口
        checkAppVersion()
    }

    @SingleClick
    override fun onClick(view: View) {
        when (view.id) {
            com.quavobex.taole.R.id.sb_setting_account_security -> {
                // 检查登录状态
                if (!com.quavobex.taole.common.Constants.checkLoginStatus(this)) {
                    // checkLoginStatus returns false when the user is not logged in, and this
                    // branch then stops without opening the account security screen.
                    return // 未登录时直接返回
                }
                // 跳转到账户安全页面
                startActivity(AccountSecurityActivity::class.java)
            }
            com.quavobex.taole.R.id.sb_setting_cache -> {
                // 清理缓存
                clearAppCache()
            }
            com.quavobex.taole.R.id.sb_setting_platform_qualification -> {
                // 跳转到APP平台资质页面
                AgreementActivity.start(this, "APP平台资质")
            }
            com.quavobex.taole.R.id.sb_setting_user_agreement -> {
                // 跳转到APP用户协议页面
                AgreementActivity.start(this, "APP用户协议")
            }
            com.quavobex.taole.R.id.sb_setting_privacy_agreement -> {
                // 跳转到APP隐私协议页面
                AgreementActivity.start(this, "APP隐私政策")
            }
            com.quavobex.taole.R.id.sb_setting_minor_protection -> {
                // 跳转到未成年人个人信息保护政策页面
                AgreementActivity.start(this, "未成年个人信息保护政策")
            }
            com.quavobex.taole.R.id.sb_setting_personal_info_collection -> {
                // 跳转到个人信息收集清单页面
                AgreementActivity.start(this, "个人信息收集清单")
            }
            com.quavobex.taole.R.id.sb_setting_third_party_sharing -> {
                // 跳转到第三方共享个人信息清单页面
                AgreementActivity.start(this, "第三方共享信息清单")
            }
            com.quavobex.taole.R.id.sb_setting_app_permissions -> {
                // 跳转到应用权限页面
                AppPermissionsActivity.start(this)
            }
            com.quavobex.taole.R.id.tv_update_update -> {
                // 点击后显示版本更新弹窗
                if(versionInfo != null){
                    // Reached only after checkAppVersion succeeded with non-null data; before the
                    // reply arrives or after a failed request, tapping the update button does
                    // nothing.
                    UpdateDialog.Builder(this)
                        .setVersionName(versionInfo!!.lastversion)
                        .setForceUpdate(versionInfo!!.isForceUpdate())
                        .setUpdateLog(versionInfo!!.message)
                        .setDownloadUrl(versionInfo!!.url)
                        .show()
                }
            }

            com.quavobex.taole.R.id.sb_setting_about -> {
                // 跳转到关于我们页面
                AgreementActivity.start(this, "关于我们")
            }
            com.quavobex.taole.R.id.btn_setting_logout -> {
                // 退出登录逻辑

                Log.d("SettingActivity", "点击退出登录")
                // The login screen is started first, then the stored user and withdrawal data are
                // cleared; this activity itself is not finished here.
                performLogout()
                // 清除用户信息和提现信息
                com.quavobex.taole.common.Constants.clearUserInfo()


                com.quavobex.taole.common.Constants.clearWithdrawInfo()
                Log.d("SettingActivity", "已清除提现信息")
            }
        }
    }

    /**
     * 清除应用缓存
     */
    private fun clearAppCache() {
        // 清除Glide图片缓存
        GlideApp.get(this@SettingActivity).clearMemory()

        // 在后台线程中执行清理操作
        lifecycleScope.launch(Dispatchers.IO) {
            // Runs on Dispatchers.IO because clearing files and Glide's disk cache must stay off
            // the main thread, while Glide's clearMemory above must run on the main thread.
            CacheDataManager.clearAllCache(this@SettingActivity)
            // lifecycleScope cancels this coroutine if the activity is destroyed, so the
            // main-thread update below is then skipped.
            GlideApp.get(this@SettingActivity).clearDiskCache()


            // 切换到主线程更新UI
            withContext(Dispatchers.Main) {
                // 重新获取并显示缓存大小
                cleanCacheView?.rightText = CacheDataManager.getTotalCacheSize(this@SettingActivity)



                // 显示清理完成的提示
                toast("缓存已清除")
            }
        }
    }

    /**
     * 执行退出登录操作
     */
    private fun performLogout() {
        // 跳转到登录页面
        startActivity(PhoneCodeLoginActivity::class.java)

    }

    /**
     * Sends appName "android" to the version endpoint; the callback is tied to this activity, and
     * the result only changes versionInfo and the update button.
     */
    private fun checkAppVersion() {
        val getApp = GetAppVersionApi()
        getApp.appName = "android"
        EasyHttp.post(this@SettingActivity).api(getApp)
            .request(object : HttpCallback<HttpData<GetAppVersionApi.Bean>>(
                this@SettingActivity
            ) {
                override fun onSucceed(data: HttpData<GetAppVersionApi.Bean>) {
                   // versionInfo is overwritten even when data is null, so a reply with empty data
                   // leaves the update dialog unavailable and the button visibility untouched.
                   versionInfo = data.data
                    if (versionInfo!=null) {
                        handleVersionUpdate(versionInfo!!)
                    }
                }

                // Only delegates to the base callback; versionInfo keeps its previous value and
                // the update button is not changed.
                override fun onFail(e: Exception) {
                    super.onFail(e)
                }
            })
    }

    /**
     * The parameter shadows the versionInfo field; only the server's lastversion is used to decide
     * whether the button shows.
     */
    private fun handleVersionUpdate(versionInfo: GetAppVersionApi.Bean) {
        // 获取当前版本号
        val currentVersion = AppConfig.getVersionName()

        // 服务器版本号
        val serverVersion = versionInfo.lastversion

        // 比较版本号
        val comparisonResult = compareVersions(currentVersion, serverVersion)

        // Only a strictly lower local version shows the update button; an equal or higher local
        // version hides it.
        if (comparisonResult < 0) { // 当前版本小于服务器版本
            // 有新版本，显示更新按钮
            Log.d("ddddd", "发现新版本，需要更新")
            tvUpdateStart?.visibility = View.VISIBLE
        } else if (comparisonResult == 0) {
            Log.d("ddddd", "当前已是最新版本")
            // 当前已是最新版本，隐藏更新按钮
            tvUpdateStart?.visibility = View.GONE
        } else {
            Log.d("ddddd", "当前版本高于服务器版本")
            // 当前版本高于服务器版本
            tvUpdateStart?.visibility = View.GONE
        }
    }

    // 比较两个版本号，返回-1、0或1
    private fun compareVersions(version1: String, version2: String): Int {
        Log.d("ddddd", "开始比较版本: $version1 vs $version2")

        // 按"."分割并转为数字，无法解析的部分记为0
        val v1 = version1.split(".").map {
            // Non-numeric parts count as 0, so "1.2-beta" splits into [1, 0] and compares equal to
            // "1.0".
            it.toIntOrNull() ?: 0
        }
        val v2 = version2.split(".").map {
            it.toIntOrNull() ?: 0
        }

        Log.d("ddddd", "版本1分割结果: $v1")
        Log.d("ddddd", "版本2分割结果: $v2")

        // 按版本号各部分比较
        val maxLength = maxOf(v1.size, v2.size)
        // Loops over the longer list so that trailing parts decide the result, e.g. "1.2" vs
        // "1.2.1" gives 0 vs 1 at the third part and returns -1.
        for (i in 0 until maxLength) {
            // Missing parts are padded with 0, so "1.0" and "1" compare equal.
            val part1 = if (i < v1.size) v1[i] else 0
            val part2 = if (i < v2.size) v2[i] else 0

            Log.d("ddddd", "比较第${i + 1}部分: $part1 vs $part2")

            // Parts compare as numbers, not text: "1.2" vs "1.10" gives 2 < 10 at the second part
            // and returns -1.
            if (part1 < part2) {
                Log.d("ddddd", "版本比较结果: $version1 < $version2")
                return -1
            } else if (part1 > part2) {
                Log.d("ddddd", "版本比较结果: $version1 > $version2")
                return 1
            }
        }

        // Reached only when every compared part matched, including the zero-padded ones.
        Log.d("ddddd", "版本比较结果: $version1 = $version2")
        // 所有部分都相等
        return 0
    }
}
