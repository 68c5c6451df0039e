package com.quavobex.taole.utils

import android.content.Context
import android.net.Uri
import android.util.Log
import com.hjq.toast.ToastUtils
import com.quavobex.taole.common.Constants
import com.quavobex.taole.ext.removeQuotes
import com.quavobex.taole.ui.activity.HomeActivity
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
 * 轮播图自定义协议跳转工具
 * 支持 taoleApp:// 协议的各种跳转类型
 */
object BannerNavigationUtils {
    
    private const val TAG = "BannerNavigationUtils"
    
    // 协议前缀
    private const val SCHEME = "taoleApp"
    
    // 跳转类型
    private const val HOST_PRODUCT = "product"      // 商品详情页
    private const val HOST_BLINDBOX = "blindbox"   // 盲盒详情页
    private const val HOST_TAB = "tab"              // Tab页面
    private const val HOST_CART = "cart"            // 购物车页面
    private const val HOST_MY_COUPONS = "myCoupons" // 我的优惠券页面
    private const val HOST_WEBVIEW = "webview"      // 网页
    private const val HOST_RANK = "rank"            // 排行榜页面
    
    /**
     * 处理轮播图跳转链接
     */
    fun handleBannerNavigation(context: Context, jumpUrl: String?) {
        // Null or empty links stop here with only a warning, so no screen opens and nothing is
        // thrown.
        if (jumpUrl.isNullOrEmpty()) {
            Log.w(TAG, "跳转链接为空")
            return
        }
        
        // The try also wraps the handlers, so any exception they throw synchronously is logged
        // here instead of reaching the caller, such as a failed context cast during the blind-box
        // request.
        try {
            val uri = Uri.parse(jumpUrl)
            
            // 检查协议
            if (uri.scheme != SCHEME) {
                Log.w(TAG, "不支持的协议: ${uri.scheme}")
                return
            }
            
            // 根据 host 类型进行跳转
            when (uri.host) {
                HOST_PRODUCT -> handleProductNavigation(context, uri)
                HOST_BLINDBOX -> handleBlindBoxNavigation(context, uri)
                HOST_TAB -> handleTabNavigation(context, uri)
                HOST_CART -> handleCartNavigation(context)
                HOST_MY_COUPONS -> handleMyCouponsNavigation(context)
                HOST_WEBVIEW -> handleWebViewNavigation(context, uri)
                HOST_RANK -> handleRankNavigation(context)
                else -> Log.w(TAG, "不支持的跳转类型: ${uri.host}")
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "解析跳转链接失败: $jumpUrl", e)
        }
    }
    
    /**
     * 处理商品详情页跳转
     * 链接示例: taoleApp://product?id=商品ID
     */
    private fun handleProductNavigation(context: Context, uri: Uri) {
        val productId = uri.getQueryParameter("id")
        if (productId.isNullOrEmpty()) {
            Log.w(TAG, "商品ID为空")
            return
        }
        
        // 清理商品ID参数，移除可能的JSON引号
        val cleanProductId = productId.removeQuotes()
        Log.d(TAG, "跳转到商品详情页，原始商品ID: '$productId', 清理后商品ID: '$cleanProductId'")
        // Product links open without any login check.
        ProductDetailActivity.start(context, cleanProductId)
    }
    
    /**
     * 处理盲盒详情页跳转
     * 链接示例: taoleApp://blindbox?id=商品ID
     */
    private fun handleBlindBoxNavigation(context: Context, uri: Uri) {
        // This follows the same id rule as product links, but the login check and type lookup
        // happen later, in BlindBoxNavigationUtils.
        val blindBoxId = uri.getQueryParameter("id")
        if (blindBoxId.isNullOrEmpty()) {
            Log.w(TAG, "盲盒ID为空")
            return
        }
        
        // 清理盲盒ID参数，移除可能的JSON引号
        val cleanBlindBoxId = blindBoxId.removeQuotes()
        Log.d(TAG, "跳转到盲盒详情页，原始盲盒ID: '$blindBoxId', 清理后盲盒ID: '$cleanBlindBoxId'")
        
        // 直接使用BlindBoxNavigationUtils进行跳转
        // 由于轮播图只提供ID，类型信息需要从API获取
        loadBlindBoxDetailAndNavigate(context, cleanBlindBoxId)
    }
    
    /**
     * 加载盲盒详情并跳转
     */
    private fun loadBlindBoxDetailAndNavigate(context: Context, blindBoxId: String) {
        // The request and type-based routing happen inside navigateToBlindBoxDetail, which checks
        // login first. The empty type arguments therefore do not decide the destination, and the
        // empty title makes it fall back to the box name from the response.
        Log.d(TAG, "开始请求盲盒详情数据: boxId=$blindBoxId")
        
        // 直接使用BlindBoxNavigationUtils进行跳转
        // 由于轮播图只提供ID，类型信息需要从API获取，这里使用空字符串
        BlindBoxNavigationUtils.navigateToBlindBoxDetail(
            context = context,
            blindBoxTypeName = "",
            drawWayName = "",
            itemId = blindBoxId,
            itemTitle = ""
        )
    }
    
    /**
     * 处理Tab页面跳转
     * 链接示例: taoleApp://tab?index=0 (首页)
     *          taoleApp://tab?index=1 (背包)
     *          taoleApp://tab?index=2 (集市)
     *          taoleApp://tab?index=3 (我的)
     */
    private fun handleTabNavigation(context: Context, uri: Uri) {
        val tabIndex = uri.getQueryParameter("index")
        if (tabIndex.isNullOrEmpty()) {
            Log.w(TAG, "Tab索引为空")
            return
        }
        
        // 清理Tab索引参数，移除可能的JSON引号
        val cleanTabIndex = tabIndex.removeQuotes()
        Log.d(TAG, "原始Tab索引: '$tabIndex', 清理后Tab索引: '$cleanTabIndex'")
        
        try {
            // toInt throws NumberFormatException on non-numeric or out-of-range text, which the
            // catch below logs. For example, index=abc opens nothing.
            val index = cleanTabIndex.toInt()
            Log.d(TAG, "跳转到Tab页面，索引: $index")
            // This is evaluated for every index but only read for index 2. A missing userInfo
            // counts as 0.0, so scores of 0.0 block the market tab and 0.5 allow it.
            val hasScores = (Constants.userInfo?.scores ?: 0.0) > 0.0
            
            // 根据索引跳转到HomeActivity，并指定具体的Fragment
            when (index) {
                // Indexes 0 and 3 open without a login check, 1 needs login, and 2 needs login
                // plus positive scores.
                0 -> HomeActivity.start(context, NewHomeFragment::class.java) // 首页
                1 -> { // 背包页面 - 需要登录
                    if (Constants.checkLoginStatus(context)) {
                        HomeActivity.start(context, BackpackFragment::class.java)
                    } else {
                        // checkLoginStatus 已经处理了跳转到登录页面的逻辑
                        return
                    }
                }
                2 -> { // 集市页面 - 需要登录 + 积分限制(userInfo.scores > 0)
                    if (Constants.checkLoginStatus(context)) {
                        if (hasScores) {
                            HomeActivity.start(context, MarketFragment::class.java)
                        } else {
                            Log.w(TAG, "用户积分为0，无法访问集市页面")
                            // Only this refusal shows a toast; the other early returns in this
                            // handler give no message of their own.
                            toast(context, "暂无权限访问集市页面")
                            return
                        }
                    } else {
                        // checkLoginStatus 已经处理了跳转到登录页面的逻辑
                        return
                    }
                }
                3 -> HomeActivity.start(context, ProfileFragment::class.java) // 我的页面
                else -> Log.w(TAG, "不支持的Tab索引: $index")
            }
        } catch (e: NumberFormatException) {
            Log.e(TAG, "Tab索引格式错误: $cleanTabIndex", e)
        }
    }
    
    /**
     * 处理购物车页面跳转
     * 链接示例: taoleApp://cart
     */
    private fun handleCartNavigation(context: Context) {
        // Cart, coupons and ranking links share this gate: a false result from checkLoginStatus
        // ends the call before any activity starts.
        if (!Constants.checkLoginStatus(context)) {
            return
        }
        Log.d(TAG, "跳转到购物车页面")
        ShoppingCartActivity.start(context)
    }
    
    /**
     * 处理我的优惠券页面跳转
     * 链接示例: taoleApp://myCoupons
     */
    private fun handleMyCouponsNavigation(context: Context) {
        if (!Constants.checkLoginStatus(context)) {
            return
        }
        Log.d(TAG, "跳转到我的优惠券页面")
        // The myCoupons host opens CouponCenterActivity.
        CouponCenterActivity.start(context)
    }
    
    private fun toast(context: Context, message: String) {
        ToastUtils.show(message)
    }
    
    /**
     * 处理网页跳转
     * 链接示例: taoleApp://webview?url=http://example.com
     */
    private fun handleWebViewNavigation(context: Context, uri: Uri) {
        val webUrl = uri.getQueryParameter("url")
        if (webUrl.isNullOrEmpty()) {
            Log.w(TAG, "网页链接为空")
            return
        }
        
        // getQueryParameter has already percent-decoded the url value before the quotes are
        // stripped. The result goes to BrowserActivity with no login check.
        val cleanUrl = webUrl.removeQuotes()
        Log.d(TAG, "跳转到网页，原始URL: '$webUrl', 清理后URL: '$cleanUrl'")
        BrowserActivity.start(context, cleanUrl)
    }
    
    /**
     * 处理排行榜页面跳转
     * 链接示例: taoleApp://rank
     */
    private fun handleRankNavigation(context: Context) {
        // This uses the same login gate as the cart handler.
        if (!Constants.checkLoginStatus(context)) {
            return
        }
        Log.d(TAG, "跳转到排行榜页")
        RankingListActivity.start(context)
    }
    
    /**
     * 生成商品详情页跳转URL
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
        // webUrl is inserted as given, so a target carrying its own query string must already be
        // encoded for getQueryParameter("url") to read it back whole.
        return "$SCHEME://$HOST_WEBVIEW?url=$webUrl"
    }
}
