/*
 * Keeps the app's fixed values and wraps MMKVUtils reads and writes for the signed-in user's id,
 * login flag and profile JSON, one-time prompt flags, withdrawal contact, the test-pay switch and
 * a pending invite code. Sign-in state spans three stored keys plus the "token" request header.
 * saveUserInfo writes the profile, then the id, which also sets the header, then the flag.
 * clearUserInfo resets all of these. checkLoginStatus reads only the flag, and may open a confirm
 * dialog that leads to phone-code login. The property forms call the matching functions, so both
 * styles reach the same storage.
 */
package com.quavobex.taole.common

import android.content.Context

import com.google.gson.Gson
import com.hjq.base.BaseDialog
import com.hjq.http.EasyConfig
import com.quavobex.taole.http.api.user.UserBaseDetailApi
import com.quavobex.taole.ui.activity.login.PhoneCodeLoginActivity
import com.quavobex.taole.ui.dialog.CommonConfirmDialog
import com.quavobex.taole.utils.MMKVUtils

/**
 * 应用常量定义
 */
object Constants {
    
    // 默认用户ID
    const val DEFAULT_USER_ID = ""
    // 目前支付是否用测试支付
    private var IS_TEST_PAY = false
    // 商品列表默认每页数量
    const val DEFAULT_PAGE_SIZE = 20

    // 购物车最大商品数量
    const val MAX_CART_ITEM_COUNT = 99

    // 商品列表网格列数
    const val PRODUCT_GRID_SPAN_COUNT = 2


    

    
    // 网络请求超时时间（毫秒）
    const val NETWORK_TIMEOUT = 60000L
    
    // 缓存过期时间（毫秒）
    const val CACHE_EXPIRE_TIME = 300000L // 5分钟
    
    // Banner自动滚动间隔（毫秒）
    const val BANNER_AUTO_SCROLL_INTERVAL = 3000L
    
    // 动画持续时间（毫秒）
    const val ANIMATION_DURATION = 300L
    
    // 渠道id
    const val KEY_CHANNEL_ID = "channel_id"

    // Property forms of the accessors below, as the callers use them.
    var currentUserId: String
        @JvmName("currentUserId") get() = getCurrentUserId()
        @JvmName("currentUserId") set(value) = setCurrentUserId(value)
    var channelId: String
        @JvmName("channelId") get() = getChannelId()
        @JvmName("channelId") set(value) = setChannelId(value)
    /**
     * Each access re-reads and re-parses the stored JSON into a new object, so changes made to the
     * result are not kept until it is passed to saveUserInfo.
     */
    val userInfo: UserBaseDetailApi.Bean? @JvmName("userInfo") get() = getUserInfo()
    val isTestPayEnabled: Boolean @JvmName("testPayEnabled") get() = isTestPayEnabled()
    fun getCurrentUserId(): String {
        return MMKVUtils.getUserString(KEY_USER_ID, DEFAULT_USER_ID)
    }
    
    /**
     * The "token" header is set to the user id itself, so later EasyConfig-based requests carry
     * it. Only clearUserInfo removes it.
     */
    fun setCurrentUserId(userId: String) {
        MMKVUtils.putUserString(KEY_USER_ID, userId)
        // 同时更新EasyConfig的请求头
        EasyConfig.getInstance().addHeader("token", userId)
    }
    fun setChannelId(channelId: String) {
        MMKVUtils.putUserString(KEY_CHANNEL_ID, channelId)
    }
    /**
     * The channel id is read and written through the same user-level MMKVUtils calls, but
     * clearUserInfo does not remove it, so it survives a logout.
     */
    fun getChannelId(): String {
        return MMKVUtils.getUserString(KEY_CHANNEL_ID, DEFAULT_USER_ID)
    }
    // APP内容的几个协议
    public const val REWARD_RULES ="AR20250423190038097232cxii"// 平台商品 售卖规则
    public const val REWARD_RULES_TEXT ="桃乐一番平台售卖规则"

    public const val TRADING_NOTICE_TEXT ="交易须知"
    public const val TRADING_RELEASE_NOTICE ="交易发布须知"
    
    // 提货商品注意规则
    public const val RULES_FOR_PICKING_UP_GOODS = "提货商品注意规则"
    // 背包滚动条注意规则
    public const val BACKPACK_SCROLL_BAR_ATTENTION_RULES ="背包滚动条注意规则"
    // 盲盒交易页面的文字
    public const val BLIND_BOX_SHOPPING_ATTENTION_RULES ="AR20250427150540224904birz"
    // 初次使用消息提示框
    public const val AGREEMENT_TEXT ="平台用户服务协议"
    public const val AGREEMENT ="AR20250426215325631383zeon"// 平台协议

    public const val DELIVERY_AGREEMENT_TEXT ="APP商品订单发货须知"
    public const val DELIVERY_AGREEMENT ="AR20250520234844415767yojf"
    // 积分规则
    public const val POINTS_RULE="AR20250520152809204077qlvo"
    // 平台用户服务协议内容（即注册协议）
    public const val PLATFORM_USER_SERVICE_AGREEMEN="AR20250423184303902392abth"
    // 隐私协议
    public const val PRIVACY_AGREEMEN="AR20250924144113918077qxwg"
    // 软件所需应用文件权限
    public const val APPLICATION_PERMISSIONS="AR20250805112830702671klmq"
    // 向第三方分享信息清单
    public const val LIST_OF_INFORMATION_SHARED_WITH_THIRD_PARTIES="AR20250814111037716768somp"
    // 平台资质
    public const val PLATFORM_QUALIFICATION="AR20250814110930996674kskt"
    // 个人信息收集清单
    public const val PERSONAL_INFORMATION_COLLECTION_CHECKLIST="AR20250814111037716768somp"
    // 儿童个人信息保护政策
    public const val PERSONAL_INFORMATION_PROTECTION_POLICY_FOR_MINORS="AR20250814111019562870tvpb"
    // 关于我们（公司介绍）
    public const val ABOUT_US="AR20250805121638791280shcc"

    /**
     * 当前用户的登录状态
     */
    fun isUserLoggedIn(): Boolean {
        // The flag is stored apart from the profile. It becomes true only through saveUserInfo
        // with a non-null bean or setUserLoginStatus(true), and a missing key reads as false.
        return MMKVUtils.getUserBoolean(KEY_USER_LOGIN_STATUS, false)
    }
    
    /**
     * 设置用户登录状态
     */
    fun setUserLoginStatus(isLoggedIn: Boolean) {
        MMKVUtils.putUserBoolean(KEY_USER_LOGIN_STATUS, isLoggedIn)
    }
    
    /**
     * 获取用户信息
     */
    fun getUserInfo(): UserBaseDetailApi.Bean? {
        // An empty stored value and JSON that Gson cannot parse both return null, so callers
        // cannot tell "never saved" from "unreadable".
        val userInfoJson = MMKVUtils.getUserString(KEY_USER_INFO, "")
        return if (userInfoJson.isNotEmpty()) {
            try {
                Gson().fromJson(userInfoJson, UserBaseDetailApi.Bean::class.java)
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
    }
    
    /**
     * 保存用户信息
     */
    fun saveUserInfo(userInfo: UserBaseDetailApi.Bean?) {
        // For a non-null bean the order is: profile JSON, then the id and token header (only when
        // userAccountId is non-null), then the login flag. When userAccountId is null, the
        // previous id and header are kept.
        if (userInfo != null) {
            val userInfoJson = Gson().toJson(userInfo)
            MMKVUtils.putUserString(KEY_USER_INFO, userInfoJson)
            
            // 同时更新用户ID
            userInfo.userAccountId?.let { userId ->
                setCurrentUserId(userId)
            }
            
            // 同时更新登录状态
            setUserLoginStatus(true)
        } else {
            // A null argument removes only the profile JSON. The login flag, stored id and token
            // header are left as they were, so isUserLoggedIn can still return true. Use
            // clearUserInfo to sign out fully.
            MMKVUtils.removeUserKey(KEY_USER_INFO)
        }
    }
    
    /**
     * 清除用户信息 退出登录时调用
     */
    fun clearUserInfo() {
        // This undoes saveUserInfo's three stored values and also drops the request header, so
        // later requests go without a token.
        setUserLoginStatus(false)
        MMKVUtils.removeUserKey(KEY_USER_INFO)
        MMKVUtils.removeUserKey(KEY_USER_ID)
        
        // 清除EasyConfig的请求头
        EasyConfig.getInstance().removeHeader("token")
    }
    
    /**
     * 检查用户是否已经见过盲盒规则弹窗
     */
    fun hasShownBlindBoxRules(): Boolean {
        // The four one-time flags below follow one pattern: a missing key reads false, the caller
        // sets true after showing the item, and passing false makes it show again.
        return MMKVUtils.getUserBoolean(KEY_BLIND_BOX_RULES_SHOWN, false)
    }
    
    /**
     * 标记用户已经见过盲盒规则弹窗
     */
    fun setBlindBoxRulesShown(hasShown: Boolean) {
        MMKVUtils.putUserBoolean(KEY_BLIND_BOX_RULES_SHOWN, hasShown)
    }
    
    /**
     * 检查用户是否已经首次勾选过协议
     */
    fun hasAgreementBeenFirstChecked(): Boolean {
        return MMKVUtils.getUserBoolean(KEY_AGREEMENT_FIRST_CHECKED, false)
    }
    
    /**
     * 标记用户已经首次勾选过协议
     */
    fun setAgreementFirstChecked(hasChecked: Boolean) {
        MMKVUtils.putUserBoolean(KEY_AGREEMENT_FIRST_CHECKED, hasChecked)
    }
    
    /**
     * 检查是否已经展示过首次优惠券
     */
    fun hasShownFirstCoupon(): Boolean {
        return MMKVUtils.getUserBoolean(KEY_FIRST_COUPON_SHOWN, false)
    }
    
    /**
     * 标记已经展示过首次优惠券
     */
    fun setFirstCouponShown(hasShown: Boolean) {
        MMKVUtils.putUserBoolean(KEY_FIRST_COUPON_SHOWN, hasShown)
    }
    
    /**
     * 检查是否已经展示过首次通知
     */
    fun hasShownFirstNotice(): Boolean {
        return MMKVUtils.getUserBoolean(KEY_FIRST_NOTICE_SHOWN, false)
    }
    
    /**
     * 标记已经展示过首次通知
     */
    fun setFirstNoticeShown(hasShown: Boolean) {
        MMKVUtils.putUserBoolean(KEY_FIRST_NOTICE_SHOWN, hasShown)
    }
    
    /**
     * 检查登录状态，未登录时显示登录弹窗
     * @param context 上下文
     * @param onLoginRequired 未登录时的回调，如果返回true则不显示登录弹窗
     * @return true表示已登录，false表示未登录
     */
    fun checkLoginStatus(context: android.content.Context, onLoginRequired: (() -> Boolean)? = null): Boolean {
        // Only the stored flag is checked. A user who has a profile but a false flag is treated as
        // logged out.
        val isLoggedIn = isUserLoggedIn()
        
        if (!isLoggedIn) {
            // 如果提供了回调且返回true，则不显示登录弹窗
            if (onLoginRequired?.invoke() == true) {
                return false
            }
            
            // show() does not wait for the user, so the method returns false right after the
            // dialog appears. Confirm opens PhoneCodeLoginActivity and cancel does nothing here.
            CommonConfirmDialog.Builder(context)
                .setLoginStyle()
                .setListener(object :CommonConfirmDialog.OnListener{
                    override fun onConfirm(dialog: BaseDialog?) {
                        // 跳转到登录页面
                        PhoneCodeLoginActivity.start(context)
                    }

                    override fun onCancel(dialog: BaseDialog?) {
                    }

                })
                .show()
            return false
        }
        
        return true
    }
    
    
    /**
     * 检查是否启用测试支付
     */
    fun isTestPayEnabled(): Boolean {
        // A stored value always wins. IS_TEST_PAY is used only while the key is absent, and being
        // an in-memory field it starts false again on each process start.
        return MMKVUtils.getUserBoolean(KEY_TEST_PAY_CONFIG, IS_TEST_PAY)
    }
    /**
     * This writes both the field and the stored key, so the persisted value stays in effect after
     * a restart.
     */
    fun updateTestPayConfig(isTestPay: Boolean) {
        IS_TEST_PAY = isTestPay
        MMKVUtils.putUserBoolean(KEY_TEST_PAY_CONFIG, isTestPay)
    }
    
    /**
     * 获取上次保存的提现手机号
     * @return 上次保存的手机号，如果没有则返回空字符串
     */
    fun getSavedWithdrawPhone(): String {
        return MMKVUtils.getUserString(KEY_WITHDRAW_PHONE, "")
    }
    
    /**
     * 保存提现手机号
     * @param phone 手机号
     */
    fun saveWithdrawPhone(phone: String) {
        MMKVUtils.putUserString(KEY_WITHDRAW_PHONE, phone)
    }
    
    /**
     * 获取上次保存的提现姓名
     * @return 上次保存的姓名，如果没有则返回空字符串
     */
    fun getSavedWithdrawName(): String {
        return MMKVUtils.getUserString(KEY_WITHDRAW_NAME, "")
    }
    
    /**
     * 保存提现姓名
     * @param name 姓名
     */
    fun saveWithdrawName(name: String) {
        MMKVUtils.putUserString(KEY_WITHDRAW_NAME, name)
    }
    
    /**
     * 保存提现信息（手机号和姓名）
     * @param phone 手机号
     * @param name 姓名
     */
    fun saveWithdrawInfo(phone: String, name: String) {
        // An empty argument is skipped, not written, so the earlier saved phone or name stays. Use
        // clearWithdrawInfo to erase them.
        if (phone.isNotEmpty()) {
            saveWithdrawPhone(phone)
        }
        if (name.isNotEmpty()) {
            saveWithdrawName(name)
        }
    }
    
    /**
     * 清除提现信息缓存
     */
    fun clearWithdrawInfo() {
        MMKVUtils.removeUserKey(KEY_WITHDRAW_PHONE)
        MMKVUtils.removeUserKey(KEY_WITHDRAW_NAME)
    }
    
    /**
     * 保存临时邀请码
     */
    fun saveTempInviteCode(inviteCode: String) {
        // The code is trimmed before saving, so " AB12 " is stored as "AB12", and an all-space
        // code becomes empty. Unlike the rest of this object, it uses putString/getString rather
        // than the user variants, and clearUserInfo leaves it in place.
        MMKVUtils.putString(KEY_TEMP_INVITE_CODE, inviteCode.trim())
    }
    
    /**
     * 获取临时邀请码
     */
    fun getTempInviteCode(): String {
        return MMKVUtils.getString(KEY_TEMP_INVITE_CODE, "")
    }
    
    /**
     * 清除临时邀请码
     */
    fun clearTempInviteCode() {
        // This writes an empty value instead of removing the key. hasTempInviteCode treats empty
        // as no code, so the effect is the same.
        MMKVUtils.putString(KEY_TEMP_INVITE_CODE, "")
    }
    
    /**
     * 检查是否有临时邀请码
     */
    fun hasTempInviteCode(): Boolean {
        return getTempInviteCode().isNotEmpty()
    }
    
    const val KEY_USER_ID = "key_user_id"
    
    // 支付测试开关 MMKV键名
    const val KEY_TEST_PAY_CONFIG = "key_test_pay_config"

    // 用户相关 MMKV键名
    const val KEY_USER_LOGIN_STATUS = "key_user_login_status"
    const val KEY_USER_INFO = "key_user_info"
    const val KEY_USER_TOKEN = "key_user_token"
    
    // 盲盒规则弹窗首次展示标识 MMKV键名
    const val KEY_BLIND_BOX_RULES_SHOWN = "key_blind_box_rules_shown"
    
    // 协议首次勾选标识 MMKV键名
    const val KEY_AGREEMENT_FIRST_CHECKED = "key_agreement_first_checked"
    
    // 首次优惠券展示标识 MMKV键名
    const val KEY_FIRST_COUPON_SHOWN = "key_first_coupon_shown"
    
    // 首次通知展示标识 MMKV键名
    const val KEY_FIRST_NOTICE_SHOWN = "key_first_notice_shown"
    
    // 提现手机号和姓名缓存 MMKV键名
    const val KEY_WITHDRAW_PHONE = "key_withdraw_phone"
    const val KEY_WITHDRAW_NAME = "key_withdraw_name"
    
    // 临时邀请码 MMKV键名
    private const val KEY_TEMP_INVITE_CODE = "temp_invite_code"

    // 配送费用
    const val DEF_DELIVERY_FEE = "10"
}
