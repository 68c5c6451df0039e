/*
 * Defines a request for the coupons an account can still collect, plus a model for each coupon in
 * the reply. The setter stores an optional account id and returns the same instance for chaining,
 * and the reply is read as a list of CouponInfo. CouponInfo keeps the raw server fields, mostly
 * private, and exposes them through getters. It also derives display text from them: the condition
 * string is split into threshold and discount, time strings are cut to their first word, and state
 * plus inventory choose labels and button text. Every derived value is recomputed from the current
 * fields on each read.
 */
package com.quavobex.taole.http.api.coupon

import com.hjq.http.config.IRequestApi

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 待领取优惠券接口
 */
class CouponsToBeReceivedApi : IRequestApi {

    /**
     * 用户ID
     */
    private var user_account_id: String? = null

    override fun getApi(): String {
        return "products/couponstobereceived/"
    }

    /**
     * 设置用户ID
     */
    fun setUserId(userAccountId: String?): CouponsToBeReceivedApi {
        // A null id is accepted and stored as is.
        this.user_account_id = userAccountId
        return this
    }

    /**
     * 响应数据模型
     * 接口返回的是数组，所以Bean应该是一个包含CouponInfo的ArrayList
     */
    class Bean : ArrayList<CouponInfo>()

    /**
     * 优惠券信息
     */
    class CouponInfo {
        val isReceived: Boolean? @JvmName("isReceived") get() = getIsReceived()

        /**
         * 优惠券ID
         */
        private var Id: String? = null

        /**
         * 使用条件
         * 示例: "20.00-10.00"
         * 含义: 满20元减10元
         */
        @get:JvmName("condition") var condition: String? = null

        /**
         * 优惠券详情/描述
         */
        @get:JvmName("detail") var detail: String? = null

        /**
         * 有效开始时间
         */
        private var effective_begin: String? = null

        /**
         * 有效天数
         */
        private var effective_days: Int? = null

        /**
         * 有效结束时间
         */
        private var effective_end: String? = null

        /**
         * 库存数量
         */
        @get:JvmName("inventory") var inventory: Int? = null

        /**
         * 优惠券名称
         */
        @get:JvmName("name") var name: String? = null

        /**
         * 发行总量
         */
        private var num: Int? = null

        /**
         * 投放开始时间
         */
        private var put_begin: String? = null

        /**
         * 投放结束时间
         */
        private var put_end: String? = null

        /**
         * 限领数量
         */
        private var restrictive_num: Int? = null

        /**
         * 适用范围
         */
        @get:JvmName("scope") var scope: Int? = null

        /**
         * 优惠券状态
         * 0-未投放, 1-已投放, 2-结束投放
         * 注意：实际使用时通过 canReceive() 方法判断是否可领取
         */
        @get:JvmName("state") var state: Int? = null

        /**
         * 优惠券类型
         */
        private var type: Int? = null

        /**
         * 适用SKU列表
         */
        @get:JvmName("sku") val sku: List<String> = emptyList()

        /**
         * 适用盲盒列表
         */
        @get:JvmName("blindbox") val blindbox: List<String> = emptyList()

        fun getIsReceived(): Boolean? {
            return null
        }

        /**
         * Read-only view of the private Id field, so outside code cannot change it.
         */
        val id: String?
            /**
             * 获取优惠券ID
             */
            get() = Id

        /**
         * 获取使用条件
         */
        fun getCondition(): String? {
            // The condition property's JVM getter is renamed to condition() so that this
            // hand-written getCondition() can exist beside it; without the rename the two
            // signatures clash. The same applies to detail, scope, state, inventory, name, sku and
            // blindbox.
            return condition
        }

        /**
         * 获取优惠券详情/描述
         */
        fun getDetail(): String? {
            return detail
        }

        /**
         * 获取优惠券详情/描述
         * 原API字段: detail
         */
        val description: String?
            get() = detail

        /**
         * Returns the raw server string without parsing it; validPeriodText is the only member
         * that reshapes it.
         */
        val effectiveBegin: String?
            /**
             * 获取有效开始时间
             * 原API字段: effective_begin
             */
            get() = effective_begin

        val effectiveEnd: String?
            /**
             * 获取有效结束时间
             * 原API字段: effective_end
             */
            get() = effective_end

        val putBegin: String?
            /**
             * 获取投放开始时间
             * 原API字段: put_begin
             */
            get() = put_begin

        val putEnd: String?
            /**
             * 获取投放结束时间
             * 原API字段: put_end
             */
            get() = put_end

        /**
         * 获取适用范围
         */
        fun getScope(): Int? {
            return scope
        }

        /**
         * 获取优惠券类型
         */
        fun getType(): Int? {
            return type
        }

        /**
         * 获取适用SKU列表
         */
        fun getSku(): List<String> {
            return sku
        }

        /**
         * 获取适用盲盒列表
         */
        fun getBlindbox(): List<String> {
            return blindbox
        }

        val effectiveDays: Int?
            /**
             * 获取有效天数
             */
            get() = effective_days

        /**
         * 获取库存数量（剩余可领取数量）
         */
        fun getInventory(): Int? {
            return inventory
        }

        /**
         * 获取发行总量
         */
        fun getNum(): Int? {
            return num
        }

        val restrictiveNum: Int?
            /**
             * 获取限领数量
             */
            get() = restrictive_num

        /**
         * 获取优惠券原始状态
         */
        fun getState(): Int? {
            return state
        }

        /**
         * 获取优惠券名称（原字段名）
         */
        fun getName(): String? {
            return name
        }

        /**
         * 获取券面金额（优惠金额）
         * 从condition字段解析，格式如 "20.00-10.00" -> 返回 10.00
         */
        val amount: Double?
            get() {
                // example: condition = "20.00-10.00" means buy 20 reduce 10, here amount = 10.00
                try {
                    // The !! is needed because condition is a mutable property, so Kotlin cannot
                    // smart-cast it after the null check.
                    if (!condition.isNullOrEmpty() && condition!!.contains("-")) {
                        // Splits at every dash: "20.00-10.00" gives ["20.00", "10.00"], and extra
                        // dashes only add parts after index 1.
                        val parts = condition!!.split("-")
                        if (parts.size >= 2) {
                            // Parses the text exactly and then rounds it to two places, half up.
                            // For example, "9.995" becomes 10.00, which then becomes the Double
                            // 10.0.
                            return BigDecimal(parts[1]).setScale(
                                2,
                                RoundingMode.HALF_UP
                            ).toDouble()
                        }
                    }
                } catch (_: Exception) {
                }
                // Reached when condition is null or empty, has no dash, or the second part does
                // not parse. For example, "20.00-" leaves an empty part, which BigDecimal rejects,
                // and that exception is swallowed.
                return null
            }

        /**
         * 获取最小使用金额（触发金额）
         * 从condition字段解析，格式如 "20.00-10.00" -> 返回 20.00
         */
        val minAmount: Double?
            get() {
                try {
                    if (!condition.isNullOrEmpty() && condition!!.contains("-")) {
                        val parts = condition!!.split("-")
                        if (parts.isNotEmpty()) {
                            // Uses the text before the first dash. In "-10" that text is empty, so
                            // this returns null while amount returns 10.0.
                            return BigDecimal(parts[0]).setScale(
                                2,
                                RoundingMode.HALF_UP
                            ).toDouble()
                        }
                    }
                } catch (_: Exception) {
                }
                return null
            }

        val formattedCondition: String
            /**
             * 获取格式化的使用条件文本
             * 格式：满X元减Y元
             */
            get() {
                val min = minAmount
                val amt = amount
                if (min != null && amt != null) {
                    // A whole number drops its decimals and any other value keeps two. For
                    // example, min 20.0 and amt 10.5 give "满20元减10.50元".
                    val minStr =
                        if (min % 1.0 == 0.0) min.toInt()
                            .toString() else String.format("%.2f", min)
                    val amtStr =
                        if (amt % 1.0 == 0.0) amt.toInt()
                            .toString() else String.format("%.2f", amt)
                    return "满" + minStr + "元减" + amtStr + "元"
                }
                // Reached when only the discount parses, as with "-10", which yields "减10元".
                if (amt != null) {
                    val amtStr =
                        if (amt % 1.0 == 0.0) amt.toInt()
                            .toString() else String.format("%.2f", amt)
                    return "减" + amtStr + "元"
                }
                // Falls back to the raw condition text, such as a string with no dash, and uses a
                // placeholder only when condition is null.
                return condition ?: "使用条件未知"
            }

        /**
         * The property below renames its getter to validPeriodText() so that this function can
         * keep the name getValidPeriodText() without a JVM signature clash.
         */
        fun getValidPeriodText(): String = validPeriodText

        @get:JvmName("validPeriodText") val validPeriodText: String
            /**
             * 获取有效期文本
             */
            get() {
                // Both ends must be present; if either is null or empty, the placeholder is
                // returned instead.
                if (!effective_begin.isNullOrEmpty() && !effective_end.isNullOrEmpty()) {
                    val start: String
                    val end: String
                    // 提取日期部分（去掉时间）
                    start = if (effective_begin!!.contains(" ")) {
                        // Keeps only the text before the first space, so "A B" becomes "A". A
                        // value with no space is used whole.
                        effective_begin!!.substring(0, effective_begin!!.indexOf(" "))
                    } else {
                        effective_begin!!
                    }
                    end = if (effective_end!!.contains(" ")) {
                        effective_end!!.substring(0, effective_end!!.indexOf(" "))
                    } else {
                        effective_end!!
                    }
                    return "$start — $end"
                }
                return "有效期未知"
            }

        val inventoryText: String
            /**
             * 获取库存文本
             */
            get() {
                // A null inventory reads as unknown, not as sold out, unlike canReceive and
                // getButtonText, which treat null as 0.
                if (inventory == null) {
                    return "库存未知"
                }
                if (inventory == 0) {
                    return "已抢完"
                }
                // Any other number is shown as is, for example 5 gives "剩余5 张".
                return "剩余" + inventory + " 张"
            }

        val restrictiveText: String
            /**
             * 获取限领文本
             */
            get() {
                // A null limit yields an empty string so the caller can show nothing.
                if (restrictive_num == null) {
                    return ""
                }
                if (restrictive_num == 1) {
                    return "限领1张"
                }
                // For example, 3 gives "限领3 张"; only 1 uses the form without a space.
                return "限领" + restrictive_num + " 张"
            }

        /**
         * 获取剩余数量
         */
        fun getRemainingCount(): Int? {
            return inventory
        }

        /**
         * 获取总数量
         */
        fun getTotalCount(): Int? {
            return num
        }

        /**
         * 获取SKU数量
         */
        fun getSkuCount(): Int {
            return sku.size
        }

        /**
         * 根据ID查找SKU
         */
        fun findSkuById(skuId: String): Boolean {
            return sku.contains(skuId)
        }

        /**
         * 获取盲盒数量
         */
        fun getBlindboxCount(): Int {
            return blindbox.size
        }

        /**
         * 根据ID查找盲盒
         */
        fun findBlindboxById(blindboxId: String): Boolean {
            return blindbox.contains(blindboxId)
        }

        /**
         * 获取优惠券状态文本
         */
        fun getStateText(): String {
            // Any state outside 0, 1 and 2, and a null state, both give "未知状态".
            if (state != null) {
                when (state) {
                    0 // 未投放
                        -> return "未投放"

                    1 // 已投放
                        -> return "已投放"

                    2 // 结束投放
                        -> return "结束投放"
                }
            }
            return "未知状态"
        }

        /**
         * 判断优惠券是否可领取
         * 根据状态和库存判断
         */
        fun canReceive(): Boolean {
            // state == 1 表示已投放
            if (state == null || state != 1) {
                // Only state 1 can be received; null, 0, 2 and any other value are rejected.
                return false
            }

            // inventory > 0 表示还有库存
            if ((inventory ?: 0) <= 0) {
                // A null inventory counts as 0, so a coupon with unknown stock cannot be received.
                return false
            }

            // The result depends only on state and inventory; the effective and put time fields
            // are not consulted.
            val now = System.currentTimeMillis()
            // TODO: 这里可以添加时间判断逻辑，暂时只看库存
            return true
        }

        /**
         * 获取按钮文本
         */
        fun getButtonText(): String {
            // The state labels take priority over stock: state 0 shows "未开始" even when inventory
            // is positive.
            if (state != null) {
                if (state == 0) {
                    return "未开始"
                }
                if (state == 2) {
                    return "已结束"
                }
            }
            // Reached for state 1, for a null state, or for any other value. Here null or
            // non-positive inventory shows sold out.
            if ((inventory ?: 0) <= 0) {
                return "已抢完"
            }
            // Stock is known to be positive here, so only state 1 gives "立即领取". For example, a
            // null state with inventory 5 gives "不可领取".
            return if (canReceive()) "立即领取" else "不可领取"
        }

        /**
         * 获取券标题
         */
        val title: String?
            get() = name
    }
}
