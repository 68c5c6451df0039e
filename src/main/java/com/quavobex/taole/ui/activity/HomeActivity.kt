/*
 * Hosts the home screen: a ViewPager of page fragments and a RecyclerView navigation bar whose
 * items share its positions. Both are rebuilt together with 3 pages when the logged-in user's
 * scores are zero, or with 4 pages (a market page at index 2) when they are non-zero. initData
 * builds the first three pages, checks the app version once and sends the launch intent through
 * onNewIntent. onNewIntent rebuilds the pages after 100 ms and jumps to the requested fragment
 * class. onResume rebuilds when login or the zero/non-zero score state changes, then loads unread
 * kind-6 messages to show one ranking dialog and mark them read. The flags isFromNewIntent,
 * lastHasConsumed and hasShownRankingDialog coordinate these paths.
 */
package com.quavobex.taole.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.gyf.immersionbar.ImmersionBar
import com.hjq.base.FragmentPagerAdapter
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.R
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.app.AppFragment
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.api.system.GetAppVersionApi
import com.quavobex.taole.http.api.user.ModifyIsReadApi
import com.quavobex.taole.http.api.user.UserMsgListApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.manager.ActivityManager
import com.quavobex.taole.other.AppConfig
import com.quavobex.taole.other.DoubleClickHelper
import com.quavobex.taole.ui.adapter.NavigationAdapter
import com.quavobex.taole.ui.dialog.RankingListMsgDialog
import com.quavobex.taole.ui.dialog.UpdateDialog
import com.quavobex.taole.ui.fragment.BackpackFragment
import com.quavobex.taole.ui.fragment.MarketFragment
import com.quavobex.taole.ui.fragment.NewHomeFragment
import com.quavobex.taole.ui.fragment.ProfileFragment
import com.quavobex.taole.utils.ChannelUtils

/**
 *    desc   : 首页界面
 */
class HomeActivity : AppActivity(), NavigationAdapter.OnNavigationListener {

    companion object {

        @JvmOverloads
        fun start(context: Context, fragmentClass: Class<out AppFragment<*>> = NewHomeFragment::class.java) {
            // 创建意图对象
            val intent = Intent(context, HomeActivity::class.java)
            // A Class object is Serializable, so it travels as a serializable extra; onNewIntent
            // reads it back under the same "fragmentClass" key.
            intent.putExtra("fragmentClass", fragmentClass)
            // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a
            // non-Activity context such as an Application or Service.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Resolved lazily on first access, which must come after the layout from getLayoutId has been
     * set; the same holds for navigationView below.
     */
    private val viewPager: ViewPager? by lazy { findViewById(R.id.vp_home_pager) }
    private val navigationView: RecyclerView? by lazy { findViewById(R.id.rv_home_navigation) }

    /**
     * Its items are replaced in updateNavigationItems, and its positions must stay aligned with
     * the page order of pagerAdapter because both use the same index.
     */
    private var navigationAdapter: NavigationAdapter? = null
    /**
     * Replaced wholesale by updateFragmentsBasedOnScore; position 0 is NewHomeFragment in every
     * layout built here, which checkFirstTimeDialogs and showCouponDialog rely on.
     */
    private var pagerAdapter: FragmentPagerAdapter<AppFragment<*>>? = null

    // 标志位，记录是否在本次会话中已经显示过排行榜对话框
    private var hasShownRankingDialog: Boolean = false

    // 标志位，记录是否来自 onNewIntent，避免在 onResume 中重复调用 updateFragmentsBasedOnScore
    private var isFromNewIntent: Boolean = false

    // 标志位，记录上次的消费状态，用于检测状态改变
    private var lastHasConsumed: Boolean? = null

    // 防止checkFirstTimeDialogs重复调用的时间戳
    private var lastDialogCheckTime: Long = 0

    /**
     * 检查并显示首次启动弹窗（由Fragment调用）
     */
    fun checkFirstTimeDialogs() {
        // 防止重复调用：如果距离上次调用时间过短（500ms内），直接返回
        val currentTime = System.currentTimeMillis()
        // Debounce on the last call that actually ran: calls at 1000 ms and 1300 ms run then skip
        // (300 < 500), and a call at 1600 ms runs again (600 since 1000). The first call always
        // runs because the timestamp starts at 0.
        if (currentTime - lastDialogCheckTime < 500) {
            Log.d("HomeActivity", "========== checkFirstTimeDialogs 被调用但距离上次调用时间过短，跳过 ==========")
            return
        }
        lastDialogCheckTime = currentTime

        Log.d("HomeActivity", "========== checkFirstTimeDialogs 被调用 ==========")
        
        // Page 0 is read instead of the current page because the dialogs are shown through
        // NewHomeFragment, which always sits first; a null adapter yields null and no dialog.
        val currentFragment = pagerAdapter?.getItem(0)
        Log.d("HomeActivity", "Fragment实例: ${currentFragment?.hashCode()}")
        
        // Only one branch runs per call: the coupon first, then the notice only once
        // hasShownFirstCoupon reports true, then the new-coupon check once both flags are set.
        val hasShownCoupon = Constants.hasShownFirstCoupon()
        val hasShownNotice = Constants.hasShownFirstNotice()
        
        Log.d("HomeActivity", "弹窗状态 - 优惠券: $hasShownCoupon, 公告: $hasShownNotice")
        
        // 检查是否需要显示首次启动弹窗
        if (!hasShownCoupon) {
            showCouponDialog("首次优惠券弹窗")
        } else if (!hasShownNotice) {
            Log.d("HomeActivity", "优惠券已显示，直接显示公告弹窗")
            // If page 0 is not a NewHomeFragment, this call shows nothing and logs nothing.
            if (currentFragment is NewHomeFragment) {
                currentFragment.showFirstTimeNoticeDialog()
            }
        } else {
            // 第二次及以后启动：检查新优惠券
            Log.d("HomeActivity", "非首次用户，检查新优惠券")
            if (currentFragment is NewHomeFragment) {
                currentFragment.checkNewCoupons()
            }
        }
    }

    /**
     * 显示优惠券弹窗
     */
    private fun showCouponDialog(reason: String) {
        // The reason string is used only in this log line.
        Log.d("HomeActivity", "需要显示弹窗: $reason")

        // 获取当前Fragment并显示优惠券弹窗
        val currentFragment = pagerAdapter?.getItem(0)
        Log.d("HomeActivity", "当前Fragment: ${currentFragment?.javaClass?.simpleName}")
        if (currentFragment is NewHomeFragment) {
            Log.d("HomeActivity", "开始调用Fragment显示弹窗")
            currentFragment.showFirstTimeCouponDialog()
        } else {
            Log.d("HomeActivity", "当前Fragment不是NewHomeFragment，无法显示弹窗")
        }
    }

    /**
     * This layout must contain vp_home_pager and rv_home_navigation, which the lazy view fields
     * look up.
     */
    override fun getLayoutId(): Int {
        return R.layout.home_activity
    }

    /**
     * Builds the three items that match the three pages created in initData. updateNavigationItems
     * later replaces them using the same strings and drawables for these positions.
     */
    override fun initView() {
        // 初始化导航栏控件
        val adapter = NavigationAdapter(this).apply {
            // 添加默认项目（这里添加首页，背包，个人中心三个Tab）
            addItem(NavigationAdapter.MenuItem(
                getString(R.string.home_nav_index),
                ContextCompat.getDrawable(this@HomeActivity, R.drawable.home_home_selector)))

            addItem(NavigationAdapter.MenuItem(
                getString(R.string.home_nav_found),
                ContextCompat.getDrawable(this@HomeActivity, R.drawable.home_found_selector)))

            addItem(NavigationAdapter.MenuItem(
                getString(R.string.home_nav_me),
                ContextCompat.getDrawable(this@HomeActivity, R.drawable.home_me_selector)))

            // Inside apply, plain this is the adapter, so the qualified this@HomeActivity is
            // needed to register the activity as listener.
            setOnNavigationListener(this@HomeActivity)
        }
        navigationView?.adapter = adapter
        navigationAdapter = adapter
    }

    override fun initData() {
        // 重置排行榜对话框显示标志
        hasShownRankingDialog = false

        // 初始化Fragment，开始时只显示3个Fragment（首页、背包、个人中心）
        // 这样用户进入APP总是先看到首页，而不是集市页面
        pagerAdapter = FragmentPagerAdapter<AppFragment<*>>(this).apply {
            // Always three pages here, whatever the score; the onNewIntent call at the end of
            // initData schedules a rebuild that may add the market page.
            addFragment(NewHomeFragment.newInstance())  // 首页
            addFragment(BackpackFragment.newInstance()) // 背包
            addFragment(ProfileFragment.newInstance()) // 个人中心
        }
        viewPager?.adapter = pagerAdapter

        // 检查版本更新（仅在App创建时检查一次）
        checkAppVersion()
        // The channel is only logged. Passing the launch intent to onNewIntent gives first launch
        // and later intents one path: it sets isFromNewIntent, so the first onResume skips the
        // score check, and 100 ms later it rebuilds pages and selects the requested fragment.
        val currentChannel = ChannelUtils.getChannelPlatformText(this)
        Log.d("ddddd", "当前渠道: $currentChannel")
        // 处理启动意图
        onNewIntent(intent)
    }

    override fun onResume() {
        super.onResume()

        // 检查用户是否已退出登录
        if (!Constants.isUserLoggedIn()) {
            Log.d("HomeActivity", "用户已退出登录")

            // 获取当前选中的tab索引
            val currentTab = viewPager?.currentItem ?: 0
            Log.d("HomeActivity", "当前选中tab索引: $currentTab")

            // 强制重置消费状态标志，确保Fragment状态正确
            Log.d("HomeActivity", "用户已退出登录，强制重置Fragment状态")
            // Resetting to null guarantees that the next logged-in onResume sees a change (null
            // differs from true and false) and rebuilds the pages.
            lastHasConsumed = null
            // Logged out, every score read counts as 0.0, so this always rebuilds the 3-page
            // layout.
            updateFragmentsBasedOnScore()

            // 根据当前选中的tab进行相应处理
            when (currentTab) {
                // currentTab was read before the rebuild. Index 1 is the backpack page, so pager
                // and navigation are both set explicitly to home.
                1 -> {
                    // 当前在背包tab，需要登录但用户已退出，切换到首页
                    Log.d("HomeActivity", "当前tab需要登录但用户已退出，切换到首页")
                    viewPager?.currentItem = 0
                    navigationAdapter?.setSelectedPosition(0)
                }
                // Index 2 only logs the page count here; the selection is left as the rebuild set
                // it.
                2 -> {
                    val totalFragments = pagerAdapter?.count ?: 3
                    Log.d("HomeActivity", "当前Fragment数量: $totalFragments")
                }
            }
        } else {
            // 用户已登录，检查是否需要更新Fragment
            // 如果是从 onNewIntent 返回的，跳过更新，避免重复调用
            if (!isFromNewIntent) {
                // Rebuilds only when the zero/non-zero state flips. The onNewIntent path never
                // sets lastHasConsumed, so the first onResume that does not skip sees null and
                // rebuilds once. isFromNewIntent is then cleared unconditionally, and messages
                // load on every resume.
                updateFragmentsBasedOnScoreIfNeeded()
            }
        }

        // 重置标志位
        isFromNewIntent = false

        // 在页面恢复时，如果用户已登录，重新加载消息数据（确保获取最新数据）
        loadMessageData()
    }

    /**
     * 根据消耗积分状态条件性地更新Fragment
     * 只有当消耗积分状态发生变化时才重新创建Fragment
     */
    private fun updateFragmentsBasedOnScoreIfNeeded() {
        // 获取当前用户积分，只有登录用户才有积分
        val currentScore = if (Constants.isUserLoggedIn()) Constants.getUserInfo()?.scores ?: 0.0 else 0.0
        // scores is compared exactly with 0.0; a logged-out user or null user info counts as 0.0,
        // so has-consumed is false.
        val currentHasConsumed = (currentScore != 0.0)  // true表示有消耗积分，false表示没有消耗积分

        // 检查消耗状态是否发生变化
        if (lastHasConsumed != currentHasConsumed) {
            // Example: last null, score 12.5 gives true, which differs, so rebuild and store true;
            // a later score of 30.0 gives true again, so no rebuild even though the number
            // changed.
            Log.d("ddddd", "消费状态改变，需要更新Fragment: 上次状态=$lastHasConsumed, 当前状态=$currentHasConsumed, 积分=$currentScore")
            lastHasConsumed = currentHasConsumed
            updateFragmentsBasedOnScore()
        } else {
            Log.d("ddddd", "消费状态未改变，无需更新Fragment: 当前状态=$currentHasConsumed, 积分=$currentScore")
        }
    }

    /**
     * 根据用户积分情况动态更新Fragment
     * 如果积分为0，显示：首页、背包、个人中心（总是3个Fragment）
     * 如果积分不为0，显示：首页、背包、集市、个人中心（总是4个Fragment）
     */
    private fun updateFragmentsBasedOnScore() {
        // 获取当前用户积分，只有登录用户才有积分
        val currentScore = if (Constants.isUserLoggedIn()) Constants.getUserInfo()?.scores ?: 0.0 else 0.0
        // Creates new fragment instances on every call instead of reusing the current ones, and
        // swaps pager and navigation together so index i names the same page in both.
        Log.d("HomeActivity", "检查用户积分: $currentScore (登录状态: ${Constants.isUserLoggedIn()})")

        // 保存当前选中的tab索引
        val currentTabIndex = viewPager?.currentItem ?: 0
        // Read before the adapter swap so the previous selection can be re-applied to the new
        // layout afterwards.
        Log.d("HomeActivity", "当前选中的tab索引: $currentTabIndex")

        // 创建新的适配器
        val newAdapter = FragmentPagerAdapter<AppFragment<*>>(this)

        // 根据积分情况添加Fragment：总是显示3或4个Fragment
        if (currentScore == 0.0) {
            // 积分为0：显示首页、背包、个人中心（3个Fragment）
            newAdapter.addFragment(NewHomeFragment.newInstance())        // 首页
            // Zero-score layout: 0 home, 1 backpack, 2 profile.
            newAdapter.addFragment(BackpackFragment.newInstance())    // 背包
            newAdapter.addFragment(ProfileFragment.newInstance())    // 个人中心
            Log.d("HomeActivity", "积分为0，显示3个Fragment")
        } else {
            // 积分不为0：显示首页、背包、集市、个人中心（4个Fragment）
            newAdapter.addFragment(NewHomeFragment.newInstance())        // 首页
            // Non-zero layout: 0 home, 1 backpack, 2 market, 3 profile; profile moves from 2 to 3,
            // so index 2 names a different page in the two layouts.
            newAdapter.addFragment(BackpackFragment.newInstance())    // 背包
            newAdapter.addFragment(MarketFragment.newInstance())        // 集市
            newAdapter.addFragment(ProfileFragment.newInstance())    // 个人中心
            Log.d("HomeActivity", "积分不为0，显示4个Fragment")
        }

        // 更新适配器
        pagerAdapter = newAdapter
        viewPager?.adapter = pagerAdapter

        // 更新导航栏
        updateNavigationItems()

        // 恢复选中的页面，需要根据新的Fragment布局调整索引
        val totalFragments = pagerAdapter?.count ?: 0
        val isLoggedIn = Constants.isUserLoggedIn()
        // Rules are tried in order. An index beyond the new count goes to 0 (on index 3, score
        // drops to zero, 3 pages, so 0). Index 2 with zero score goes to 0, and index 1 while
        // logged out goes to 0. Otherwise the index is kept, e.g. 1 while logged in stays 1.
        var adjustedTabIndex = currentTabIndex

        // 如果当前索引超出了新Fragment的范围，则重置为0
        if (currentTabIndex >= totalFragments) {
            adjustedTabIndex = 0
            Log.d("HomeActivity", "当前索引($currentTabIndex)超出范围($totalFragments)，重置为0")
        } else if (currentTabIndex == 2 && currentScore == 0.0) {
            // 如果当前在集市但用户无积分，重置为首页
            adjustedTabIndex = 0
            Log.d("HomeActivity", "当前在集市但用户无积分，重置为首页")
        } else if (currentTabIndex == 1 && !isLoggedIn) {
            // 如果当前在背包但用户未登录，重置为首页
            adjustedTabIndex = 0
            Log.d("HomeActivity", "当前在背包但用户未登录，重置为首页")
        } else {
            Log.d("HomeActivity", "保持原有选中索引: $currentTabIndex (登录状态: $isLoggedIn)")
        }

        // 更新页面和导航栏的选中状态
        viewPager?.currentItem = adjustedTabIndex
        // The navigation selection is set to the same index as the pager so the highlighted item
        // matches the page shown.
        navigationAdapter?.setSelectedPosition(adjustedTabIndex)

        Log.d("HomeActivity", "设置ViewPager和导航栏到索引: $adjustedTabIndex")
    }

    /**
     * 更新导航栏项目
     */
    private fun updateNavigationItems() {
        Log.d("HomeActivity", "更新导航栏项目")
        // Uses the same score formula as updateFragmentsBasedOnScore, so the item count (3 or 4)
        // matches the page count as long as login and user info do not change between the two
        // calls.
        val currentScore = if (Constants.isUserLoggedIn()) Constants.getUserInfo()?.scores ?: 0.0 else 0.0
        Log.d("HomeActivity", "导航栏更新 - 用户积分: $currentScore (登录状态: ${Constants.isUserLoggedIn()})")

        // 清除现有导航项目
        navigationAdapter?.clearData()
        
        // 根据积分决定要显示的导航项目，确保与实际显示的Fragment数量一致
        val navigationItems = mutableListOf<NavigationAdapter.MenuItem>()

        // 首页（总是显示）
        navigationItems.add(NavigationAdapter.MenuItem(
            getString(R.string.home_nav_index),
            ContextCompat.getDrawable(this, R.drawable.home_home_selector)))
        Log.d("HomeActivity", "添加导航项目: 首页")

        // 背包（总是显示）
        navigationItems.add(NavigationAdapter.MenuItem(
            getString(R.string.home_nav_found),
            ContextCompat.getDrawable(this, R.drawable.home_found_selector)))
        Log.d("HomeActivity", "添加导航项目: 背包")

        // 集市（仅在积分不为0时显示）
        if (currentScore != 0.0) {
            // Added only for a non-zero score, making it index 2 and pushing the last item to
            // index 3, matching the market page position.
            navigationItems.add(NavigationAdapter.MenuItem(
                getString(R.string.home_nav_message),
                ContextCompat.getDrawable(this, R.drawable.home_message_selector)))
            Log.d("HomeActivity", "添加导航项目: 集市 (积分>0)")
        } else {
            Log.d("HomeActivity", "跳过集市项目 (积分=0)")
        }

        // 个人中心（总是显示）
        navigationItems.add(NavigationAdapter.MenuItem(
            getString(R.string.home_nav_me),
            ContextCompat.getDrawable(this, R.drawable.home_me_selector)))
        Log.d("HomeActivity", "添加导航项目: 我的")

        // 添加所有导航项目
        navigationAdapter?.addData(navigationItems)
        Log.d("HomeActivity", "导航项目添加完成，总数: ${navigationItems.size}")

        // 按项目数量重新生成布局管理器
        val itemCount = navigationAdapter?.getCount() ?: 3
        Log.d("HomeActivity", "导航栏适配器项目数量: $itemCount")
        // The current item count (3 or 4, or 3 if the adapter is null) is passed so the layout
        // manager is generated for the number of items now shown.
        navigationView?.layoutManager = navigationAdapter?.generateLayoutManager(this, itemCount)
        Log.d("HomeActivity", "导航栏更新完成")
    }

    /**
     * 检查应用版本更新
     */
    private fun checkAppVersion() {
        Log.d("ddddd", "开始检查应用版本更新")

        // Called only from initData, so the version check runs once per activity creation; the app
        // name sent is "android".
        EasyHttp.post(this)
            .api(GetAppVersionApi().setAppName("android"))
            .request(object : HttpCallback<HttpData<GetAppVersionApi.Bean?>>(this) {

                // A non-null bean goes to handleVersionUpdate; null data and failures are only
                // logged.
                override fun onSucceed(data: HttpData<GetAppVersionApi.Bean?>) {
                    Log.d("ddddd", "版本检查成功")

                    // 获取版本信息
                    val versionInfo = data.getData()
                    if (versionInfo != null) {
                        Log.d("ddddd", "当前最新版本: ${versionInfo.lastversion}")
                        Log.d("ddddd", "更新信息: ${versionInfo.message}")
                        Log.d("ddddd", "是否强制更新: ${versionInfo.isForceUpdate}")
                        Log.d("ddddd", "下载链接: ${versionInfo.url}")

                        // 处理版本更新逻辑
                        handleVersionUpdate(versionInfo)
                    } else {
                        Log.d("ddddd", "版本信息数据为空")
                    }
                }

                override fun onFail(e: Exception?) {
                    // super.onFail keeps the base callback's default failure handling before the
                    // extra log line.
                    super.onFail(e)
                    Log.d("ddddd", "版本检查失败: ${e?.message}")
                }
            })
    }

    /**
     * 处理版本更新逻辑
     */
    private fun handleVersionUpdate(versionInfo: GetAppVersionApi.Bean) {
        Log.d("ddddd", "处理版本更新逻辑")

        // 1. 检查版本信息字段
        Log.d("ddddd", "版本ID: ${versionInfo.id}")
        Log.d("ddddd", "应用名称: ${versionInfo.app_name}")
        Log.d("ddddd", "创建时间: ${versionInfo.create_time}")
        Log.d("ddddd", "生效时间: ${versionInfo.effect_time}")

        // 2. 获取格式化版本信息
        Log.d("ddddd", "格式化版本信息: ${versionInfo.getFormattedVersionInfo()}")
        Log.d("ddddd", "是否有下载链接: ${versionInfo.hasDownloadUrl()}")

        // 3. 获取当前版本和最新版本
        val currentVersion = AppConfig.getVersionName()
        val latestVersion = versionInfo.lastversion
        Log.d("ddddd", "当前版本: $currentVersion")
        Log.d("ddddd", "最新版本: $latestVersion")

        // 4. 版本比较和更新弹窗使用
        val versionComparison = compareVersions(currentVersion, latestVersion)

        if (versionComparison < 0) {
            Log.d("ddddd", "发现新版本，需要更新")
            showUpdateDialog(versionInfo)
        } else if (versionComparison == 0) {
            Log.d("ddddd", "当前已是最新版本")
        } else {
            Log.d("ddddd", "当前版本高于服务器版本")
        }
    }

    /**
     * 比较版本号
     * @param version1 当前版本
     * @param version2 最新版本
     * @return 负数表示version1 < version2，0表示相等，正数表示version1 > version2
     */
    private fun compareVersions(version1: String, version2: String): Int {
        // Splits on dots and compares numerically left to right. "1.2" vs "1.2.0" gives 0, and
        // "1.10" vs "1.9" gives 1 because 10 > 9. A part that fails toInt, such as "3-beta",
        // becomes 0, so "1.2.3-beta" vs "1.2.0" gives 0.
        Log.d("ddddd", "开始比较版本: $version1 vs $version2")

        // 将版本号分割为数字部分，无法解析的部分按 0 处理
        val parts1 = version1.split(".").map { part ->
            try {
                part.toInt()
            } catch (e: NumberFormatException) {
                0
            }
        }
        val parts2 = version2.split(".").map { part ->
            try {
                part.toInt()
            } catch (e: NumberFormatException) {
                0
            }
        }

        Log.d("ddddd", "版本1分割结果: $parts1")
        Log.d("ddddd", "版本2分割结果: $parts2")

        // 逐部分比较
        val maxLength = maxOf(parts1.size, parts2.size)
        for (i in 0 until maxLength) {
            // Missing trailing parts count as 0, which makes versions of different lengths
            // comparable.
            val part1 = if (i < parts1.size) parts1[i] else 0
            val part2 = if (i < parts2.size) parts2[i] else 0

            Log.d("ddddd", "比较第${i+1}部分: $part1 vs $part2")

            if (part1 < part2) {
                Log.d("ddddd", "版本比较结果: $version1 < $version2")
                // Returns at the first differing part; later parts are not examined.
                return -1  // version1 < version2
            } else if (part1 > part2) {
                Log.d("ddddd", "版本比较结果: $version1 > $version2")
                return 1   // version1 > version2
            }
        }

        Log.d("ddddd", "版本比较结果: $version1 = $version2")
        return 0  // 版本相等
    }

    /**
     * 显示版本更新对话框
     */
    private fun showUpdateDialog(versionInfo: GetAppVersionApi.Bean) {
        // Force flag, log text and download URL come straight from the server bean into the dialog
        // builder.
        Log.d("ddddd", "显示版本更新对话框")

        // 使用UpdateDialog工具类显示更新对话框
        UpdateDialog.Builder(this)
            .setVersionName(versionInfo.lastversion)
            .setForceUpdate(versionInfo.isForceUpdate)
            .setUpdateLog(versionInfo.message) // 设置更新日志
            .setDownloadUrl(versionInfo.url) // 设置下载链接
            .show()
    }

    /**
     * 加载用户消息数据
     */
    private fun loadMessageData() {
        // 检查用户登录状态
        if (!Constants.isUserLoggedIn()) {
            // A logged-out user triggers no request, so the ranking dialog only appears for
            // logged-in users.
            return
        }

        val currentUserId = Constants.getCurrentUserId()
        Log.d("ddddd", "开始加载用户消息数据，用户ID: $currentUserId")

        // Asks for unread kind-6 messages of the current user. It runs on every onResume, so
        // repeated dialogs are held back only by hasShownRankingDialog.
        EasyHttp.post(this)
            .api(
                UserMsgListApi()
                    .setUserId(currentUserId)
                    .setKind(6)  // 排行榜消息
                    .setIsRead(false)  // false: 只获取未读消息
            )
            .request(object : OnHttpListener<HttpData<List<UserMsgListApi.MessageItem>>> {
                override fun onSucceed(result: HttpData<List<UserMsgListApi.MessageItem>>?) {
                    Log.d("ddddd", "消息数据加载成功")
                    if (result != null) {
                        // A response flagged as failed is only logged; a successful one with null
                        // data is treated as an empty list.
                        if (result.isRequestSucceed()) {
                            val messageList = result.getData() ?: emptyList()
                            Log.d("ddddd", "消息列表数量: ${messageList.size}")

                            // 处理排行榜消息
                            processRankingMessages(messageList)
                        } else {
                            Log.w("ddddd", "消息数据请求失败: ${result.getMessage()}")
                        }
                    }
                }

                // Failure is only logged, with no retry; the next onResume requests again.
                override fun onFail(e: Exception?) {
                    Log.e("ddddd", "消息数据加载失败: ${e?.message}")
                }
            })
    }

    /**
     * 处理排行榜消息
     */
    private fun processRankingMessages(messageList: List<UserMsgListApi.MessageItem>) {
        // Filters again on the client: the nested message kind must be 6 and isRead must be false.
        // A null isRead counts as read and a null message detail is excluded, so both are dropped.
        Log.d("ddddd", "开始处理排行榜消息")

        // 筛选未读的排行榜消息（kind=6表示排行榜消息，接口已经按未读状态筛选）
        val rankingMessages = messageList.filter { message ->
            val isRead = message.isRead ?: true  // 默认认为已读以避免重复处理
            val messageDetail = message.message

            Log.d(
                "ddddd",
                "处理消息ID: ${message.id}, 是否已读: $isRead"
            )

            if (messageDetail != null) {
                val kind = messageDetail.kind
                val template = messageDetail.template

                Log.d("ddddd", "消息类型: $kind, 模板内容: $template")

                // 检查是否为排行榜消息且未读
                val isRankingMessage = kind == 6 && !isRead

                if (!isRankingMessage) {
                    Log.d("ddddd", "消息不符合条件: kind=$kind, isRead=$isRead")
                }

                isRankingMessage
            } else {
                Log.w("ddddd", "消息详情为空")
                false
            }
        }

        Log.d("ddddd", "找到 ${rankingMessages.size} 条未读排行榜消息")

        // 处理排行榜消息，避免重复显示
        if (rankingMessages.isNotEmpty() && !hasShownRankingDialog) {
            // hasShownRankingDialog is reset only in initData, so this activity instance shows at
            // most one ranking dialog even though each onResume reloads messages.
            Log.d("ddddd", "开始处理 ${rankingMessages.size} 条未读排行榜消息")

            // 批量标记消息为已读
            val messageIds = rankingMessages.mapNotNull { message ->
                val messageId = message.id
                if (messageId != null) {
                    Log.d("ddddd", "收集消息ID: $messageId")
                    messageId
                } else {
                    null
                }
            }

            // Every matching message with a non-null id is marked read, not only the one
            // displayed. Ids 4, 7 and 9 become one request for [4, 7, 9] while only the first
            // message's template is shown.
            if (messageIds.isNotEmpty()) {
                markMessagesAsRead(messageIds)
            }

            // 只显示第一条未读消息的内容
            val firstMessage = rankingMessages.firstOrNull()
            // "First" follows the order of the list returned by the server.
            val messageDetail = firstMessage?.message
            val messageContent = messageDetail?.template

            Log.d(
                "ddddd",
                "显示第一条未读排行榜消息内容，ID: ${firstMessage?.id}"
            )

            // 设置标志位，避免重复显示对话框
            hasShownRankingDialog = true

            // A fixed congratulation text is used when the first message has no template.
            showRankingListMsgDialog(messageContent ?: "恭喜你获得排行榜奖励！")
        } else if (hasShownRankingDialog) {
            Log.d("ddddd", "本次会话已经显示过排行榜对话框，跳过")
        } else {
            Log.d("ddddd", "没有找到未读的排行榜消息")
        }

        Log.d("ddddd", "排行榜消息处理完成")
    }

    /**
     * 显示排行榜消息对话框
     */
    private fun showRankingListMsgDialog(messageContent: String) {
        Log.d("ddddd", "显示排行榜消息对话框: $messageContent")

        // 使用RankingListMsgDialog显示消息内容
        try {
            // Exceptions while building or showing the dialog are caught and logged so they do not
            // escape the response callback; the messages were already sent to be marked read.
            RankingListMsgDialog.Builder(this)
                .setRankingListMsgInfo(messageContent)
                .show()
        } catch (e: Exception) {
            Log.e("ddddd", "显示排行榜消息对话框失败: ${e.message}")
        }
    }

    /**
     * 标记消息为已读（数组批量处理）
     */
    private fun markMessagesAsRead(messageIds: List<Int>) {
        // Empty input sends no request.
        if (messageIds.isEmpty()) {
            Log.w("ddddd", "消息ID列表为空，无需标记")
            return
        }

        Log.d("ddddd", "批量标记消息为已读，数量: ${messageIds.size}, IDs: $messageIds")

        // One request sets isRead true for all ids. The outcome is only logged, so after a failure
        // the server still reports them unread, and only this instance's flag prevents showing
        // them again.
        EasyHttp.post(this)
            .api(ModifyIsReadApi().setMessageIds(messageIds).setIsRead(true))
            .request(object : OnHttpListener<HttpData<ModifyIsReadApi.Bean>> {
                override fun onSucceed(result: HttpData<ModifyIsReadApi.Bean>?) {
                    Log.d("ddddd", "批量标记消息为已读成功")
                    if (result != null) {
                        if (result.isRequestSucceed()) {
                            Log.d("ddddd", "消息已读状态更新成功")
                        } else {
                            Log.w("ddddd", "消息已读状态更新失败: ${result.getMessage()}")
                        }
                    }
                }

                override fun onFail(e: Exception?) {
                    Log.e("ddddd", "批量标记消息为已读失败: ${e?.message}")
                }
            })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // getSerializable below reads the page from the activity's intent, so the new one replaces it
        setIntent(intent)
        Log.d("HomeActivity", "onNewIntent 被调用")

        // 设置标志位，表示来自 onNewIntent，避免在 onResume 中重复调用 updateFragmentsBasedOnScore
        isFromNewIntent = true

        // 在页面跳转场景下也检查用户积分和Fragment状态
        val userInfo = Constants.getUserInfo()
        val currentScore = userInfo?.scores ?: 0.0
        val currentUserId = Constants.getCurrentUserId()
        val isLoggedIn = Constants.isUserLoggedIn()
        Log.d("HomeActivity", "onNewIntent - 用户ID: $currentUserId")
        Log.d("HomeActivity", "onNewIntent - 是否已登录: $isLoggedIn")
        Log.d("HomeActivity", "onNewIntent - 用户信息是否为空: ${userInfo == null}")
        Log.d("HomeActivity", "onNewIntent - 当前用户积分: $currentScore")

        // The user values read above are only logged; the delayed block reads user info again,
        // giving a login that just finished time to update Constants before the rebuild.
        postDelayed({
            val refreshedUserInfo = Constants.getUserInfo()
            val refreshedScore = refreshedUserInfo?.scores ?: 0.0
            Log.d("HomeActivity", "延迟后重新获取积分: $refreshedScore")

            // 强制更新Fragment，确保登录后状态正确
            Log.d("HomeActivity", "强制更新Fragment以确保登录后状态正确")
            // Unlike onResume, the rebuild here is unconditional and does not update
            // lastHasConsumed.
            updateFragmentsBasedOnScore()

            // 获取要跳转的Fragment
            val targetFragmentClass = getSerializable("fragmentClass") as? Class<out AppFragment<*>>
            Log.d("HomeActivity", "要跳转的Fragment类型: ${targetFragmentClass?.simpleName}")
            val fragmentAdapter = pagerAdapter
            if (fragmentAdapter != null) {
                val targetIndex = fragmentAdapter.getFragmentIndex(targetFragmentClass)
                // Any index outside 0 until count falls back to home.
                Log.d("HomeActivity", "Fragment索引: $targetIndex, 当前适配器Fragment数量: ${fragmentAdapter.count}")

                // 验证目标索引是否有效
                if (targetIndex >= 0 && targetIndex < fragmentAdapter.count) {
                    // switchFragment still applies its own range and login checks, so a valid
                    // index can be refused; index 0 needs no login and always passes them.
                    switchFragment(targetIndex)
                } else {
                    Log.d("HomeActivity", "Fragment索引无效或超出范围，跳转到首页")
                    switchFragment(0)
                }
            } else {
                Log.d("HomeActivity", "pagerAdapter为null，无法切换Fragment")
            }
        }, 100) // 给足够时间让Fragment更新完成
    }

    /**
     * The index is saved under "fragmentIndex", the key onRestoreInstanceState reads.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // 保存当前所在的 Fragment 位置索引
        viewPager?.let { outState.putInt("fragmentIndex", it.currentItem) }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // The restored index goes through switchFragment, so the same range and login checks
        // apply; Bundle.getInt returns 0 when the key is absent.
        super.onRestoreInstanceState(savedInstanceState)
        // 恢复当前所在的 Fragment 位置索引
        switchFragment(savedInstanceState.getInt("fragmentIndex"))
    }

    /**
     * 切换Fragment，带积分验证
     */
    private fun switchFragment(fragmentIndex: Int) {
        // -1 means no target and returns quietly.
        if (fragmentIndex == -1) {
            return
        }

        // 获取用户积分，只有登录用户才有积分
        val currentScore = if (Constants.isUserLoggedIn()) Constants.getUserInfo()?.scores ?: 0.0 else 0.0
        // The upper bound comes from the current score rather than from pagerAdapter.count,
        // matching the 3- and 4-page layouts.
        val maxIndex = if (currentScore == 0.0) 2 else 3  // 0-2 或 0-3

        // 验证索引有效性
        if (fragmentIndex > maxIndex) {
            Log.d("HomeActivity", "Fragment索引超出范围: $fragmentIndex, 最大索引: $maxIndex")
            return
        }

        // 检查是否需要登录的Fragment，需要验证登录和积分
        // 位置1：总是背包页面
        // 位置2：当积分不为0时是集市页面，需要积分
        val needsLogin = (fragmentIndex == 1) ||
                        ((fragmentIndex == 2) && (currentScore != 0.0))
        // Index 1 is backpack in both layouts; index 2 needs login only with a non-zero score,
        // where it is the market page. A false checkLoginStatus aborts the switch.
        if (needsLogin) {
            if (!Constants.checkLoginStatus(this)) {
                Log.d("HomeActivity", "Fragment索引 $fragmentIndex 需要登录，但用户未登录")
                return
            }
        }

        // 安全地切换Fragment
        if (fragmentIndex >= 0 && fragmentIndex <= maxIndex) {
            // Reached only for 0..maxIndex, so a negative index other than -1, such as -2, changes
            // nothing.
            viewPager?.setCurrentItem(fragmentIndex)
            navigationAdapter?.setSelectedPosition(fragmentIndex)
        }
    }

    /**
     * [OnNavigationListener]
     *
     * @param position   当前选中的位置
     * @return           是否切换成功
     */
    override fun onNavigationItemSelected(position: Int): Boolean {
        // 获取用户积分，只有登录用户才有积分
        val currentScore = if (Constants.isUserLoggedIn()) Constants.getUserInfo()?.scores ?: 0.0 else 0.0
        // Same bounds and login rules as switchFragment; unlike it, this method does not call
        // setSelectedPosition, and it returns true only when the pager was moved.
        val maxIndex = if (currentScore == 0.0) 2 else 3  // 0-2 或 0-3

        // 验证位置有效性
        if (position > maxIndex) {
            Log.d("HomeActivity", "导航位置超出范围: $position, 最大位置: $maxIndex")
            return false
        }

        // 检查是否需要登录的位置，需要验证登录和积分
        // 位置1：总是背包页面
        // 位置2：当积分不为0时是集市页面，需要积分
        val needsLogin = (position == 1) || ((position == 2) && (currentScore != 0.0))
        if (needsLogin) {
            if (!Constants.checkLoginStatus(this)) {
                Log.d("HomeActivity", "导航位置 $position 需要登录，但用户未登录")
                return false
            }
        }

        // 安全地切换Fragment
        if (position >= 0 && position <= maxIndex) {
            viewPager?.setCurrentItem(position)
            return true
        }

        return false
    }

    /**
     * Keeps the base status bar configuration and adds a white navigation bar color.
     */
    override fun createStatusBarConfig(): ImmersionBar {
        return super.createStatusBarConfig()
            .navigationBarColor(com.hjq.base.R.color.white) // 指定导航栏背景颜色
    }

    /**
     * [点击退出事件]
     */
    override fun onBackPressed() {
        // The first press only shows a hint; the app goes to the background and all activities
        // finish only when DoubleClickHelper reports a double click.
        if (!DoubleClickHelper.isOnDoubleClick()) {
            toast(R.string.home_exit_hint)
            return
        }

        // 将栈底的 Activity 移动到最前台，等于将整个 App 退到后台（Home 的效果），app 没有真正的死亡
        moveTaskToBack(false)
        // 延迟 300 毫秒执行，给上面方法留出处理时间
        postDelayed({
            // 删除栈内和堆内所有 Activity 对象
            ActivityManager.getInstance().finishAllActivities()
        }, 300)
    }

    /**
     * Log lines wrap the super call to trace when the pause starts and finishes.
     */
    override fun onPause() {
        Log.d("HomeActivity", "onPause 开始")
        super.onPause()
        Log.d("HomeActivity", "onPause 完成")
    }

    /**
     * Log lines wrap the super call to trace when the stop starts and finishes.
     */
    override fun onStop() {
        Log.d("HomeActivity", "onStop 开始")
        super.onStop()
        Log.d("HomeActivity", "onStop 完成")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("HomeActivity", "onActivityResult: requestCode=$requestCode, resultCode=$resultCode")

        // 将 Activity 回调结果传递给当前 Fragment
        val currentFragment = pagerAdapter?.getItem(viewPager?.currentItem ?: 0)
        currentFragment?.onActivityResult(requestCode, resultCode, data)
        Log.d("HomeActivity", "将onActivityResult传递给Fragment: ${currentFragment?.javaClass?.simpleName}")
    }

    override fun onDestroy() {
        Log.d("HomeActivity", "onDestroy 开始")

        // Detaches the listener and adapters and drops the references before super.onDestroy. If
        // any step throws, the catch block calls super.onDestroy so the lifecycle call is still
        // made.
        try {
            // 清理导航适配器监听器
            navigationAdapter?.setOnNavigationListener(null)

            // 清理ViewPager的适配器
            val viewPagerRef = viewPager
            if (viewPagerRef != null && viewPagerRef.adapter != null) {
                Log.d("HomeActivity", "清理 ViewPager adapter")
                try {
                    viewPagerRef.adapter = null
                } catch (e: Exception) {
                    Log.d("HomeActivity", "清理 ViewPager adapter 异常: ${e.message}")
                }
            }

            // 清理NavigationView的适配器
            val navigationViewRef = navigationView
            if (navigationViewRef != null && navigationViewRef.adapter != null) {
                Log.d("HomeActivity", "清理 NavigationView adapter")
                try {
                    navigationViewRef.adapter = null
                } catch (e: Exception) {
                    Log.d("HomeActivity", "清理 NavigationView adapter 异常: ${e.message}")
                }
            }

            // 清理适配器引用
            navigationAdapter = null
            pagerAdapter = null

            Log.d("HomeActivity", "开始调用 super.onDestroy()")
            super.onDestroy()
            Log.d("HomeActivity", "onDestroy 完成")
        } catch (e: Exception) {
            Log.d("HomeActivity", "onDestroy 异常: ${e.message}")
            e.printStackTrace()

            // 确保调用 super.onDestroy()
            try {
                super.onDestroy()
            } catch (e2: Exception) {
                Log.d("HomeActivity", "super.onDestroy() 异常: ${e2.message}")
            }
        }
    }
}
