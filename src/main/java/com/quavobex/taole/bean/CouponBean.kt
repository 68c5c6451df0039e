/*
 * Models a coupon for claiming lists and checkout selection, and turns status, isUsed and the
 * validity window into display text and usability checks. Button text and clickability test expiry
 * first, so a past endTime overrides any status. Usability checks chain canUseForOrder to
 * isAvailable to isExpired. getUnavailableReason applies its checks in a fixed order and returns
 * only the first reason that matches. The secondary constructors map alternative argument names
 * onto the primary fields and leave sku empty and isSelected false.
 */
package com.quavobex.taole.bean

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 优惠券数据类
 */
data class CouponBean(
    val id: String = "",
    @get:JvmName("title") val title: String = "",
    val description: String = "", // 满减描述（如：满1000减8元）
    val amount: Double = 0.0, // 减免金额
    @get:JvmName("minAmount") val minAmount: Double = 0.0, // 最低消费金额
    var isClaimed: Boolean = false, // 是否已领取
    var isUsed: Boolean = false, // 是否已使用
    @get:JvmName("startTime") val startTime: Long = 0, // 有效期开始时间
    @get:JvmName("endTime") val endTime: Long = 0, // 有效期结束时间
    var status: Int = 0, // 优惠券状态
    var scope: Int = 0, // 使用范围
    val sku: List<String> = emptyList(), // 适用商品
    val blindbox: List<String> = emptyList(), // 适用盲盒
    var isSelected: Boolean = false // 是否被选中
) {
    /**
     * The renamed JvmName getters stop these computed properties from clashing with the explicit
     * get…/is… functions that produce their values.
     */
    val buttonText: String @JvmName("buttonText") get() = getButtonText()
    val formattedAmount: String @JvmName("formattedAmount") get() = getFormattedAmount()
    val formattedDescription: String @JvmName("formattedDescription") get() = getFormattedDescription()
    val formattedValidity: String @JvmName("formattedValidity") get() = getFormattedValidity()
    val isButtonClickable: Boolean @JvmName("buttonClickable") get() = isButtonClickable()
    val isExpired: Boolean @JvmName("expired") get() = isExpired()
    fun getTitle(): String = title
    fun getMinAmount(): Double = minAmount
    fun getStartTime(): Long = startTime
    fun getEndTime(): Long = endTime

    // The checkout screens' argument names: subtitle for description, canUse for isUsed.
    constructor(
        id: String, title: String, subtitle: String, amount: Double, minAmount: Double, isClaimed: Boolean,
        isUsed: Boolean = false, canUse: Boolean = isUsed, startTime: Long, endTime: Long, status: Int, scope: Int,
        blindbox: List<String> = emptyList()
    ) : this(id = id, title = title, description = subtitle, amount = amount, minAmount = minAmount, isClaimed = isClaimed,
        isUsed = canUse, startTime = startTime, endTime = endTime, status = status, scope = scope, blindbox = blindbox)

    // BbtConfirmOrderDialog's name for isClaimed.
    constructor(
        id: String, title: String, description: String, amount: Double, minAmount: Double, isReceivable: Boolean,
        isUsed: Boolean, startTime: Long, endTime: Long, status: Int, scope: Int, blindbox: List<String>
    ) : this(id = id, title = title, description = description, amount = amount, minAmount = minAmount, isClaimed = isReceivable,
        isUsed = isUsed, startTime = startTime, endTime = endTime, status = status, scope = scope, blindbox = blindbox)

    /**
     * 获取格式化的优惠金额显示
     * 整数不显示小数点，小数点后保留2位
     */
    fun getFormattedAmount(): String {
        // 保留2位小数（四舍五入）
        val rounded = BigDecimal(amount.toString()).setScale(2, RoundingMode.HALF_UP)
        
        // 如果是整数（小数点后为0），则不显示小数点
        // remainder 是取余运算，例如：120.00.remainder(ONE) = 0.00，整数的小数部分为0
        // compareTo(ZERO) == 0 判断小数部分是否为0（即是否为整数）
        return if (rounded.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) == 0) {
            // Rounding happens before the integer test, e.g. 8.0 → 8.00 → "8", 8.004 → 8.00 → "8",
            // and 8.5 → "8.50".
            rounded.toInt().toString()
        } else {
            // 有小数时显示2位小数
            String.format("%.2f", rounded.toDouble())
        }
    }
    
    /**
     * 获取格式化的描述（如：满1000减8元）
     */
    fun getFormattedDescription(): String {
        return description
    }
    
    /**
     * 获取按钮文本
     */
    fun getButtonText(): String {
        // Branch order decides the result. An expired coupon shows expired text whatever its
        // status. Status 1 splits on isUsed, and any unlisted status falls back to the claim text.
        return when {
            isExpired() -> "已过期"
            status == 0 -> "立即领取"
            status == 1 && !isUsed -> "去使用"
            status == 1 && isUsed -> "已使用"
            status == 2 -> "已使用"
            status == 3 -> "已过期"  // status=3 统一显示为"已过期"
            else -> "立即领取"
        }
    }
    
    /**
     * 是否可以点击按钮
     */
    fun isButtonClickable(): Boolean {
        // This mirrors getButtonText, except that an unlisted status is not clickable even though
        // it shows the claim text.
        return when {
            isExpired() -> false
            status == 2 -> false
            status == 3 -> false  // status=3 不可用
            status == 1 && isUsed -> false // 已使用
            status == 0 -> true // 可以领取
            status == 1 && !isUsed -> true // 可以使用
            else -> false
        }
    }
    
    /**
     * 获取格式化的有效期
     */
    fun getFormattedValidity(): String {
        // If either timestamp is 0, the result is an empty string. The start is shown as a date
        // only and the end with a time, both in the device's default zone.
        return if (startTime != 0L && endTime != 0L) {
            val startDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(startTime))
            val endDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(endTime))
            "有效期：${startDate}—${endDate}"
        } else {
            ""
        }
    }
    
    /**
     * 检查优惠券是否已过期
     */
    fun isExpired(): Boolean {
        // An endTime of 0 means no expiry. Otherwise the coupon expires once the current epoch
        // milliseconds pass endTime.
        return endTime > 0 && System.currentTimeMillis() > endTime
    }
    
    /**
     * 检查优惠券是否可用
     */
    fun isAvailable(): Boolean {
        // Only status 1 counts, so an unclaimed status-0 coupon is never available even if
        // unexpired.
        return status == 1 && !isUsed && !isExpired()
    }
    
    /**
     * 检查订单金额是否满足使用条件
     */
    fun canUseForOrder(orderTotalPrice: Double): Boolean {
        // The minimum is inclusive: an order of 1000 with minAmount 1000 passes.
        return isAvailable() && orderTotalPrice >= minAmount
    }
    
    /**
     * 检查使用范围是否匹配
     * @param allowedScopes 允许的使用范围列表
     */
    fun isInAllowedScope(allowedScopes: List<Int>): Boolean {
        // This is exact integer membership, so an empty list always yields false.
        return allowedScopes.contains(scope)
    }
    
    /**
     * 检查优惠券是否未开始使用
     */
    fun isNotStarted(): Boolean {
        // A startTime of 0 means there is no start restriction.
        return startTime > 0 && System.currentTimeMillis() < startTime
    }
    
    /**
     * 获取优惠券不可用的原因
     * @param orderTotalPrice 订单总价（用于计算，如果为0则不检查最小金额）
     * @param allowedScopes 允许的使用范围列表（如果为空则不检查）
     */
    fun getUnavailableReason(orderTotalPrice: Double = 0.0, allowedScopes: List<Int> = emptyList()): String? {
        // Skipping the scope check for an empty list and the amount check for an order price of 0
        // lets callers ask about status alone. A coupon that is only status 0 or 3 and still
        // within its window yields null here.
        return when {
            isExpired() -> "优惠券已过期"
            isNotStarted() -> "优惠券未生效"
            status == 2 || isUsed -> "优惠券已使用"
            allowedScopes.isNotEmpty() && !isInAllowedScope(allowedScopes) -> "不适用当前商品"
            orderTotalPrice > 0 && orderTotalPrice < minAmount -> "订单金额不满足使用条件"
            else -> null
        }
    }
    
    /**
     * 获取适用商品数量
     */
    fun getSkuCount(): Int {
        return sku.size
    }
    
    /**
     * 检查是否包含指定ID的商品
     */
    fun findSkuById(id: String): Boolean {
        return sku.contains(id)
    }
    
    /**
     * 获取适用盲盒数量
     */
    fun getBlindboxCount(): Int {
        return blindbox.size
    }
    
    /**
     * 检查是否包含指定ID的盲盒
     */
    fun findBlindboxById(id: String): Boolean {
        return blindbox.contains(id)
    }
}
