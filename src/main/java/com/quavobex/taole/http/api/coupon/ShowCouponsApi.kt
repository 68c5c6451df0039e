/*
 * Builds the coupon listing request and decodes its reply. A chained builder fills nullable string
 * filters, and getApi supplies the relative path. The reply decodes into Bean, a list of
 * CouponInfo records. Each CouponInfo is one held coupon that wraps a CouponDetailInfo, and most
 * of its derived values forward to that detail, falling back to a placeholder string when the
 * detail is missing. The detail class parses the condition text for amounts and checks the
 * effective dates against the device clock, so state, button label and usability can change over
 * time without new data.
 */
package com.quavobex.taole.http.api.coupon

import com.google.gson.annotations.SerializedName
import com.hjq.http.config.IRequestApi
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ShowCouponsApi : IRequestApi {

    /**
     * All filters start as null. Each setter stores its argument unchanged, including null, and
     * returns this same instance so calls can chain.
     */
    private var user_account_id: String? = null
    private var max_num: String? = null
    private var blindbox_id: String? = null
    private var max_inventory: String? = null
    private var state: String? = null
    private var type: String? = null
    private var sku_id: String? = null
    private var scope: String? = null
    private var min_num: String? = null
    private var coupon_id: String? = null
    private var min_inventory: String? = null
    private var name: String? = null

    fun setUserAccountId(user_account_id: String?): ShowCouponsApi = apply { this.user_account_id = user_account_id }

    fun setMaxNum(max_num: String?): ShowCouponsApi = apply { this.max_num = max_num }

    fun setBlindboxId(blindbox_id: String?): ShowCouponsApi = apply { this.blindbox_id = blindbox_id }

    fun setMaxInventory(max_inventory: String?): ShowCouponsApi = apply { this.max_inventory = max_inventory }

    fun setState(state: String?): ShowCouponsApi = apply { this.state = state }

    fun setType(type: String?): ShowCouponsApi = apply { this.type = type }

    fun setSkuId(sku_id: String?): ShowCouponsApi = apply { this.sku_id = sku_id }

    fun setScope(scope: String?): ShowCouponsApi = apply { this.scope = scope }

    fun setMinNum(min_num: String?): ShowCouponsApi = apply { this.min_num = min_num }

    fun setCouponId(coupon_id: String?): ShowCouponsApi = apply { this.coupon_id = coupon_id }

    fun setMinInventory(min_inventory: String?): ShowCouponsApi = apply { this.min_inventory = min_inventory }

    fun setName(name: String?): ShowCouponsApi = apply { this.name = name }

    override fun getApi(): String {
        return "products/showcoupons/"
    }

    /**
     * The reply body is a JSON array, so the bean is itself the list; an empty array gives an
     * empty list.
     */
    class Bean : ArrayList<CouponInfo>()

    /**
     * userState is the state of this holding, while the nested coupon carries the shared terms.
     * Gson fills these val fields by reflection, so any field whose key is absent stays null.
     */
    class CouponInfo {
        @SerializedName("Id")
        val id: Int? = null

        @SerializedName("coupon_id")
        val couponId: String? = null

        @SerializedName("user_id")
        val userId: String? = null

        @SerializedName("state")
        val userState: Int? = null

        @SerializedName("collect_time")
        val collectTime: String? = null

        /**
         * The getter is renamed so it does not clash on the JVM with the explicit getCoupon()
         * below; both return the same field.
         */
        @SerializedName("coupon")
        @get:JvmName("coupon") val coupon: CouponDetailInfo? = null
        fun getCoupon(): CouponDetailInfo? = coupon

        /**
         * Every forwarder here returns null when coupon is null; title and description are only
         * aliases of name and detail.
         */
        val name: String? get() = coupon?.name
        val title: String? get() = name
        val detail: String? get() = coupon?.detail
        val description: String? get() = detail
        val amount: Double? get() = coupon?.getAmount()
        val minAmount: Double? get() = coupon?.getMinAmount()
        val condition: String? get() = coupon?.condition
        val effectiveBegin: String? get() = coupon?.effectiveBegin
        val effectiveEnd: String? get() = coupon?.effectiveEnd
        val remainingCount: Int? get() = coupon?.inventory
        val totalCount: Int? get() = coupon?.num

        fun getIsReceived(): Boolean? = null

        fun getRealState(): Int = realState

        /**
         * Expiry is checked first and wins over userState, so an expired coupon reads 2 even when
         * userState is 1. Any userState other than 0 or 1, including null, also maps to 2.
         */
        @get:JvmName("realState") val realState: Int
            get() {
                return when {
                    isExpired() -> 2 // 已过期
                    userState == 0 -> 0 // 未使用
                    userState == 1 -> 1 // 已使用
                    else -> 2
                }
            }

        val realStateText: String
            get() {
                return when (realState) {
                    0 -> "未使用"
                    1 -> "已使用"
                    2 -> "已过期"
                    else -> "未知状态"
                }
            }

        /**
         * Parses effective_end in the default time zone and compares it with the current device
         * time. A missing, empty or unparseable end counts as not expired, so such coupons never
         * reach state 2 through this check.
         */
        fun isExpired(): Boolean {
            val endDateStr = coupon?.effectiveEnd ?: return false
            if (endDateStr.isEmpty()) return false

            return try {
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val endDate = format.parse(endDateStr)
                val currentDate = Date()
                endDate?.before(currentDate) ?: false
            } catch (e: Exception) {
                false
            }
        }

        // 获取详细的条件信息
        fun getFormattedCondition(): String {
            return coupon?.getFormattedCondition() ?: "使用条件未知"
        }

        // 获取格式化的有效期
        fun getValidPeriodText(): String {
            return coupon?.getValidPeriodText() ?: "有效期未知"
        }

        // 判断是否可用
        fun canUse(): Boolean {
            // Requires realState 0 and a present coupon whose start has passed. A null coupon
            // makes the comparison false, because null is not equal to false.
            return realState == 0 && coupon?.isNotYetEffective() == false
        }

        // 获取使用按钮文本
        fun getButtonText(): String {
            // Branch order matters here. A coupon that is not yet effective shows the pending
            // label even when realState is 1 or 2. canUse is consulted only after used and expired
            // are ruled out, which leaves the fallback for cases such as an unused coupon with a
            // null detail.
            return when {
                coupon?.isNotYetEffective() == true -> "待生效"
                realState == 1 -> "已使用"
                realState == 2 -> "已过期"
                canUse() -> "立即使用"
                else -> "不可用"
            }
            }

        // 限制使用文本
        fun getRestrictiveText(): String {
            return coupon?.getRestrictiveText() ?: ""
        }

    }

    /**
     * The amount helpers read condition as two numbers joined by a hyphen: the minimum spend, then
     * the discount.
     */
    class CouponDetailInfo {
        @SerializedName("Id")
        val id: String? = null

        @SerializedName("name")
        val name: String? = null

        @SerializedName("detail")
        val detail: String? = null

        @SerializedName("condition")
        val condition: String? = null

        @SerializedName("restrictive_num")
        val restrictiveNum: Int? = null

        @SerializedName("effective_begin")
        val effectiveBegin: String? = null

        @SerializedName("effective_days")
        val effectiveDays: String? = null

        @SerializedName("effective_end")
        val effectiveEnd: String? = null

        @SerializedName("type")
        val type: Int? = null

        @SerializedName("scope")
        @get:JvmName("scope") val scope: Int? = null
        fun getScope(): Int? = scope

        @SerializedName("state")
        val state: Int? = null

        @SerializedName("num")
        val num: Int? = null

        @SerializedName("inventory")
        val inventory: Int? = null

        @SerializedName("put_begin")
        val putBegin: String? = null

        @SerializedName("put_end")
        val putEnd: String? = null

        @SerializedName("blindbox")
        val blindbox: List<String>? = null

        @SerializedName("sku")
        val sku: List<String>? = null

        // 提取金额信息
        fun getAmount(): Double? {
            // Takes the piece after the first hyphen as the discount and rounds it half up to two
            // places, so 100-20 yields 20.0. Text without a hyphen, or a non-numeric piece such as
            // in 100-x, gives null. With more hyphens, only the second piece is read.
            return try {
                condition?.let { cond ->
                    if (cond.contains("-")) {
                        val parts = cond.split("-")
                        if (parts.size >= 2) {
                            parts[1].toDoubleOrNull()?.let { amount ->
                                BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).toDouble()
                            }
                        } else null
                    } else null
                }
            } catch (e: Exception) {
                null
            }
        }

        // 提取最小金额（满多少元）
        fun getMinAmount(): Double? {
            // Uses the same split as getAmount but reads the piece before the first hyphen, so
            // 100-20 yields 100.0 and -20 yields null.
            return try {
                condition?.let { cond ->
                    if (cond.contains("-")) {
                        val parts = cond.split("-")
                        if (parts.isNotEmpty()) {
                            parts[0].toDoubleOrNull()?.let { minAmount ->
                                BigDecimal.valueOf(minAmount).setScale(2, RoundingMode.HALF_UP).toDouble()
                            }
                        } else null
                    } else null
                }
            } catch (e: Exception) {
                null
            }
        }

        // 获取格式化的条件描述
        fun getFormattedCondition(): String {
            // Whole values print without decimals and all others with two, so a minimum of 100.0
            // and a discount of 20.5 print as 100 and 20.50 in the full-reduction text. With no
            // minimum, only the reduction form is used. If no discount parses, the raw condition
            // is returned, or the unknown label when condition is null.
            val minAmount = getMinAmount()
            val discount = getAmount()

            return if (minAmount != null && discount != null) {
                val minAmountStr = if (minAmount % 1 == 0.0) {
                    minAmount.toInt().toString()
                } else {
                    String.format("%.2f", minAmount)
                }

                val discountStr = if (discount % 1 == 0.0) {
                    discount.toInt().toString()
                } else {
                    String.format("%.2f", discount)
                }

                "满${minAmountStr}元减${discountStr}元"
            } else if (discount != null) {
                val discountStr = if (discount % 1 == 0.0) {
                    discount.toInt().toString()
                } else {
                    String.format("%.2f", discount)
                }
                "减${discountStr}元"
            } else {
                condition ?: "使用条件未知"
            }
        }

        // 判断是否生效
        fun isNotYetEffective(): Boolean {
            // True only when effective_begin parses to a moment after the current device time. A
            // missing, empty or unparseable begin counts as already effective.
            return try {
                effectiveBegin?.let { begin ->
                    if (begin.isNotEmpty()) {
                        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        val beginDate = format.parse(begin)
                        val currentDate = Date()
                        beginDate?.after(currentDate) ?: false
                    } else false
                } ?: false
            } catch (e: Exception) {
                false
            }
        }

        // 获取格式化的有效期
        fun getValidPeriodText(): String {
            // Both dates must be non-empty. Each keeps only the text before its first space, which
            // drops a time part; a value with no space is kept whole.
            return if (!effectiveBegin.isNullOrEmpty() && !effectiveEnd.isNullOrEmpty()) {
                val begin = effectiveBegin.substringBefore(" ")
                val end = if (effectiveEnd.contains(" ")) {
                    effectiveEnd.substringBefore(" ")
                } else effectiveEnd
                "$begin — $end"
            } else {
                "有效期未知"
            }
        }

        // 限制使用文本
        fun getRestrictiveText(): String {
            // A null restrictive_num yields an empty string, which CouponInfo also returns when
            // the detail itself is missing.
            return restrictiveNum?.let { num ->
                if (num == 1) "限用1张" else "限用${num} 张"
            } ?: ""
        }

        /*
        * 获取 SKU 数量
        * */
        fun getSkuCount(): Int {
            return sku?.size ?: 0
        }

        /*+
        * 查找是否存在，根据 id
        * */
        fun findSkuById(id: String): Boolean {
            // Matches the given id exactly against the strings in sku; a null list gives false,
            // and getSkuCount counts it as zero.
            return sku?.contains(id) ?: false
        }

        /*
        * 获取 盲盒 数量
        * */
        fun getBlindboxCount(): Int {
            return blindbox?.size ?: 0
        }

        /*+
        * 查找是否存在，根据 id
        * */
        fun findBlindboxById(id: String): Boolean {
            // Works the same way as findSkuById, but against the blindbox id list.
            return blindbox?.contains(id) ?: false
        }
    }
}
