/*
 * Holds a new-user coupon's data and derives its display text: an amount string with trailing
 * zeros dropped, a claim-or-use button label and an expiry check against the system clock.
 */
package com.quavobex.taole.bean

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 新人券数据模型
 */
data class NewcomerCouponBean(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val amount: Double = 0.0,
    val minAmount: Double = 0.0,
    var isClaimed: Boolean = false, // 是否已领取
    val validDays: Int = 7, // 有效天数，默认7天
    var scope: Int = 0,
    val startTime: Long = 0,
    val endTime: Long = 0
) {
    /**
     * JvmName is needed because these properties' default getters would share JVM signatures with
     * the explicit getButtonText and getFormattedAmount functions below.
     */
    val buttonText: String @JvmName("buttonText") get() = getButtonText()
    val formattedAmount: String @JvmName("formattedAmount") get() = getFormattedAmount()

    /**
     * 格式化显示金额（去掉不必要的小数位）
     */
    fun getFormattedAmount(): String {
        // Parsing amount's string form keeps binary double noise out of the rounding, then half-up
        // to two places: 10.0 gives "¥10", 9.5 gives "¥9.50", 9.999 rounds to 10.00 and gives
        // "¥10".
        val bigDecimal = BigDecimal(amount.toString()).setScale(2, RoundingMode.HALF_UP)
        return when {
            bigDecimal.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) == 0 -> {
                "¥${bigDecimal.toInt()}"
            }
            else -> {
                "¥${String.format("%.2f", bigDecimal.toDouble())}"
            }
        }
    }

    /**
     * 获取描述（不拼接）
     */
    fun getFormattedDescription(): String {
        return description
    }

    /**
     * 获取按钮文案
     */
    fun getButtonText(): String {
        return if (isClaimed) "去使用" else "立即领取"
    }

    /**
     * 判断是否已过期
     */
    fun isExpired(): Boolean {
        // An endTime of zero or below means no end, so such a coupon is never expired.
        if (endTime <= 0) return false
        val currentTime = System.currentTimeMillis()
        return endTime < currentTime
    }
}
