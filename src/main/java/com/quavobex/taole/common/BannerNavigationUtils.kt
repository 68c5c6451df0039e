package com.quavobex.taole.common

import android.content.Context
import android.net.Uri
import android.util.Log
import com.hjq.toast.ToastUtils
import com.quavobex.taole.ext.removeQuotes
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.activity.blindbox.PPTBlindBoxDetailActivity
import com.quavobex.taole.ui.activity.mall.ProductDetailActivity
import com.quavobex.taole.ui.activity.mall.ShoppingCartActivity
import com.quavobex.taole.ui.activity.other.BrowserActivity
import com.quavobex.taole.ui.activity.user.CouponCenterActivity
import com.quavobex.taole.ui.activity.user.RankingListActivity
import com.quavobex.taole.ui.fragment.BackpackFragment
import com.quavobex.taole.ui.fragment.MarketFragment
import com.quavobex.taole.ui.fragment.NewHomeFragment
import com.quavobex.taole.ui.fragment.ProfileFragment

/**
 * Banner导航工具类
 * 用于处理Banner点击事件的路由逻辑
 */
object BannerNavigationUtils {
    
    private const val TAG = "BannerNavigationUtils"
    private const val SCHEME = "taoleApp"
    
    // 支持的跳转类型
    private const val HOST_PRODUCT = "product"      // 产品详情页
    private const val HOST_BLINDBOX = "blindbox"    // 盲盒详情页  
    private const val HOST_TAB = "tab"              // 首页Tab跳转
    private const val HOST_CART = "cart"            // 购物车页
    private const val HOST_RANK = "rank"            // 排行榜页
    private const val HOST_MY_COUPONS = "myCoupons" // 我的优惠券页面
    private const val HOST_WEBVIEW = "webview"      // 跳转网页
    
    /**
     * 处理Banner导航跳转
     * @param context 上下文
     * @param jumpUrl 跳转链接
     */
    fun handleBannerNavigation(context: Context, jumpUrl: String?) {
        // Null and empty links both end here with no navigation and no message to the user; only a
        // warning is logged.
        if (jumpUrl.isNullOrEmpty()) {
            Log.w(TAG, "跳转链接为空")
            return
        }
        
        // Any exception thrown while parsing, by a handler or by a started activity is logged and
        // swallowed here, so a bad banner link never reaches the caller.
        try {
            val uri = Uri.parse(jumpUrl)
            
            // 验证scheme
            if (uri.scheme != SCHEME) {
                Log.w(TAG, "不支持的协议: ${uri.scheme}")
                return
            }
            
            // 根据host进行不同的跳转
            when (uri.host) {
                HOST_PRODUCT -> handleProductNavigation(context, uri)
                HOST_BLINDBOX -> handleBlindBoxNavigation(context, uri)
                HOST_TAB -> handleTabNavigation(context, uri)
                HOST_CART -> handleCartNavigation(context)
                HOST_RANK -> handleRankNavigation(context)
                HOST_MY_COUPONS -> handleMyCouponsNavigation(context)
                HOST_WEBVIEW -> handleWebViewNavigation(context, uri)
                else -> {
                    Log.w(TAG, "不支持的跳转类型: ${uri.host}")
                }
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "解析跳转链接失败: $jumpUrl", e)
        }
    }
    
    /**
     * 处理产品详情页跳转
     */
    private fun handleProductNavigation(context: Context, uri: Uri) {
        // getQueryParameter returns the decoded value of the first id parameter; a missing or
        // empty id stops here before removeQuotes is applied.
        val rawProductId = uri.getQueryParameter("id")
        if (rawProductId.isNullOrEmpty()) {
            Log.w(TAG, "商品ID为空")
            return
        }
        
        // 清理商品ID中的多余引号
        val productId = rawProductId.removeQuotes()
        
        Log.d(TAG, "跳转到商品详情页，原始商品ID: '$rawProductId', 清理后商品ID: '$productId'")
        ProductDetailActivity.start(context, productId)
    }
    
    /**
     * 处理盲盒详情页跳转
     */
    private fun handleBlindBoxNavigation(context: Context, uri: Uri) {
        val rawBlindBoxId = uri.getQueryParameter("id")
        if (rawBlindBoxId.isNullOrEmpty()) {
            Log.w(TAG, "盲盒ID为空")
            return
        }
        
        // 清理盲盒ID中的多余引号
        val blindBoxId = rawBlindBoxId.removeQuotes()
        
        Log.d(TAG, "跳转到盲盒详情页，原始盲盒ID: '$rawBlindBoxId', 清理后盲盒ID: '$blindBoxId'")
        PPTBlindBoxDetailActivity.start(context, blindBoxId)
    }
    
    /**
     * 处理Tab页面跳转
     */
    private fun handleTabNavigation(context: Context, uri: Uri) {
        val rawTabIndex = uri.getQueryParameter("index")
        if (rawTabIndex.isNullOrEmpty()) {
            Log.w(TAG, "Tab索引为空")
            return
        }
        
        // 清理Tab索引中的多余引号
        val tabIndex = rawTabIndex.removeQuotes()
        Log.d(TAG, "原始Tab索引: '$rawTabIndex', 清理后Tab索引: '$tabIndex'")
        
        try {
            val index = tabIndex.toInt()
            Log.d(TAG, "跳转到Tab页面，索引: $index")
            
            // 检查登录状态和权限
            val userInfo = Constants.userInfo
            // Computed before the index is checked. A null user or null scores counts as 0.0, so
            // hasScores is false and index 2 is refused.
            val hasScores = (userInfo?.scores ?: 0.0) > 0.0
            
            // 根据索引跳转到不同的Fragment
            val fragmentClass = when (index) {
                0 -> NewHomeFragment::class.java    // 首页
                1 -> {
                    // 背包页面需登录
                    if (!Constants.checkLoginStatus(context)) {
                        // A false login check returns from the whole function, so HomeActivity is
                        // never started.
                        return
                    }
                    BackpackFragment::class.java
                }
                2 -> {
                    // 集市页面需登录 + 积分>0
                    if (!Constants.checkLoginStatus(context)) {
                        return
                    }
                    if (!hasScores) {
                        Log.w(TAG, "用户积分为0，无法访问集市页面")
                        toast(context, "暂无权限访问集市页面")
                        return
                    }
                    MarketFragment::class.java
                }
                3 -> ProfileFragment::class.java    // 我的页面（无需登录）
                else -> {
                    Log.w(TAG, "不支持的Tab索引: $index")
                    return
                }
            }
            
            HomeActivity.start(context, fragmentClass)
            
        } catch (e: NumberFormatException) {
            Log.e(TAG, "Tab索引格式错误: $tabIndex", e)
        }
    }

    /**
     * The context parameter is not used; the message is shown through ToastUtils alone.
     */
    private fun toast(context: Context, message: String) {
        ToastUtils.show(message)
    }

    /**
     * 处理购物车页面跳转
     */
    private fun handleCartNavigation(context: Context) {
        // 检查登录状态
        if (!Constants.checkLoginStatus(context)) {
            return
        }
        
        Log.d(TAG, "跳转到购物车页面")
        ShoppingCartActivity.start(context)
    }
    
    /**
     * 处理我的优惠券页面跳转
     */
    private fun handleMyCouponsNavigation(context: Context) {
        // 检查登录状态
        if (!Constants.checkLoginStatus(context)) {
            return
        }
        
        Log.d(TAG, "跳转到我的优惠券页面")
        CouponCenterActivity.start(context)
    }
    
    /**
     * 处理网页跳转
     */
    private fun handleWebViewNavigation(context: Context, uri: Uri) {
        // A percent-encoded url value arrives decoded. An unencoded value containing & is cut at
        // that character, because the rest is read as another parameter.
        val rawUrl = uri.getQueryParameter("url")
        if (rawUrl.isNullOrEmpty()) {
            Log.w(TAG, "网页链接为空")
            return
        }

        // 清理URL中的多余引号
        val webUrl = rawUrl.removeQuotes()

        Log.d(TAG, "跳转到网页，原始URL: '$rawUrl', 清理后URL: '$webUrl'")
        BrowserActivity.start(context, webUrl)
    }

    /**
     * 处理排行榜页面跳转
     */
    private fun handleRankNavigation(context: Context) {
        // 检查登录状态
        if (!Constants.checkLoginStatus(context)) {
            return
        }
        
        Log.d(TAG, "跳转到排行榜页")
        RankingListActivity.start(context)
    }
    
    /**
     * 生成产品详情页跳转URL
     */
    fun generateProductUrl(productId: String): String {
        return "$SCHEME://$HOST_PRODUCT?id=$productId"
    }
    
    /**
     * 生成盲盒详情页跳转URL
     */
    fun generateBlindBoxUrl(blindBoxId: String): String {
        return "$SCHEME://$HOST_BLINDBOX?id=$blindBoxId"
    }
    
    /**
     * 生成Tab页面跳转URL
     */
    fun generateTabUrl(tabIndex: Int): String {
        // Any Int is accepted here, but only 0 to 3 lead anywhere when the link is handled.
        return "$SCHEME://$HOST_TAB?index=$tabIndex"
    }
    
    /**
     * 生成购物车页面跳转URL
     */
    fun generateCartUrl(): String {
        return "$SCHEME://$HOST_CART"
    }
    
    /**
     * 生成我的优惠券页面跳转URL
     */
    fun generateMyCouponsUrl(): String {
        return "$SCHEME://$HOST_MY_COUPONS"
    }
    
    /**
     * 生成网页跳转URL
     */
    fun generateWebViewUrl(webUrl: String): String {
        // webUrl is inserted as-is. Because handleWebViewNavigation reads it with
        // getQueryParameter, characters such as & or # in webUrl change what is read back unless
        // the caller encodes them first.
        return "$SCHEME://$HOST_WEBVIEW?url=$webUrl"
    }
}
