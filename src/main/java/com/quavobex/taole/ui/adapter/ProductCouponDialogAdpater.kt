/*
 * Binds a list of coupons in a checkout dialog and decides, row by row, whether each coupon can be
 * applied to the current order. The host passes in order context through the setters: the
 * blind-box flag, total price, cart items and current blind-box ID. These fields are read only
 * when a row is bound, so they should be set before the list is bound or refreshed. Each
 * ViewHolder.onBindView fills in the text and shows either a claim button or a check icon,
 * depending on status. It also adds a scope tag and wires clicks through to OnCouponClickListener.
 * Availability comes from time, price, scope and SKU checks, which also produce the reason text
 * shown under unusable coupons.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import com.view.text.addTag
import com.view.text.config.TagConfig
import com.view.text.config.Type
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.bean.CouponBean
import com.quavobex.taole.bean.ShoppingCartBean
import com.quavobex.taole.utils.TextFormatUtils

import timber.log.Timber

class ProductCouponDialogAdpater(context: Context) : AppAdapter<CouponBean>(context) {

    /**
     * Decides the scope 2 and 3 checks and gates scope 4. At the default false, scope 2 and scope
     * 4 coupons count as unusable and scope 3 coupons as usable.
     */
    private var hasBlindBoxProducts: Boolean = false
    /**
     * Compared against each coupon's minAmount with >=. At the default 0.0, any coupon with a
     * positive minAmount fails the price check.
     */
    private var orderTotalPrice: Double = 0.0
    /**
     * Read only by the scope 5 check; null or empty makes every specific-product coupon unusable.
     */
    private var orderItems: List<ShoppingCartBean>? = null // 订单商品信息
    /**
     * Matched against a scope 4 coupon's blindbox list; null or empty rejects every such coupon.
     */
    private var currentBlindBoxId: String? = null // 当前盲盒ID

    // 优惠券点击监听接口
    interface OnCouponClickListener {
        /**
         * Fired for claim-button taps and for taps on status 0 rows, and in both cases only when
         * the coupon's isButtonClickable() is true.
         */
        fun onCouponClick(position: Int, couponItem: CouponBean)

        /**
         * Fired for row taps on coupons with a non-zero status that passed the bind-time
         * availability checks.
         */
        fun onCouponItemClick(position: Int, couponItem: CouponBean)
    }

    /**
     * Optional; every call site checks it for null, so with no listener set, taps do nothing.
     */
    private var onCouponClickListener: OnCouponClickListener? = null

    fun setOnCouponClickListener(listener: OnCouponClickListener?) {
        this.onCouponClickListener = listener
    }

    /**
     * This only assigns the field and does not rebind rows, so already bound rows keep their old
     * result until they are bound again.
     */
    fun setHasBlindBoxProducts(hasBlindBox: Boolean) {
        this.hasBlindBoxProducts = hasBlindBox
    }

    fun setOrderTotalPrice(totalPrice: Double) {
        orderTotalPrice = totalPrice
    }

    fun setOrderItems(items: List<ShoppingCartBean>?) {
        orderItems = items
    }

    /**
     * Logs the value and stores it; it takes effect the next time scope 4 rows are bound.
     */
    fun setCurrentBlindBoxId(blindBoxId: String?) {
        this.currentBlindBoxId = blindBoxId
        Log.d("CouponAdapter", "设置当前盲盒ID: $blindBoxId")
    }

    /**
     * viewType is ignored, so every row uses the same holder and layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder :
        AppAdapter<CouponBean>.AppViewHolder(R.layout.product_coupon_list_dialog_item) {
        /**
         * Every view except tvCouponTag is looked up lazily on first access and may be null if the
         * layout lacks that ID, which is why each use is null-checked.
         */
        private val tvCouponTitle: TextView? by lazy { findViewById(R.id.tv_coupon_title) }

        private val tvCouponDesc: TextView? by lazy { findViewById(R.id.tv_coupon_description) }

        private val tvCouponValidity: TextView? by lazy { findViewById(R.id.tv_coupon_valid_period) }

        private val tvCouponPrice: TextView? by lazy { findViewById(R.id.tv_coupon_amount) }

        private val btnCouponClaim: AppCompatButton? by lazy { findViewById(R.id.btn_coupon_use) }

        private val ivCheckStatus: ImageView? by lazy { findViewById(R.id.iv_check_status) }

        /**
         * Unlike the others, this view is resolved eagerly when the holder is built and is typed
         * non-null, so it is used without checks.
         */
        private val tvCouponTag: TextView = itemView.findViewById(R.id.tv_coupon_tag)

        private val tvUnavailableReason: TextView? by lazy { findViewById(R.id.tv_unavailable_reason) }

        private val viewDimOverlay: View? by lazy { findViewById(R.id.view_dim_overlay) }

        /**
         * The click lambdas capture this bind's position and item, so taps report whatever this
         * holder was last bound to.
         */
        override fun onBindView(position: Int) {
            val item = getItem(position)
            if (tvCouponTitle != null) {
                tvCouponTitle!!.text = item.title
            }
            if (tvCouponDesc != null) {
                tvCouponDesc!!.text = item.getFormattedDescription()
            }
            if (tvCouponValidity != null) {
                tvCouponValidity!!.text = item.getFormattedValidity()
            }
            if (tvCouponPrice != null) {
                tvCouponPrice!!.text =
                    TextFormatUtils.formatSimplePrice(item.getFormattedAmount().toDouble())
            }

            if (btnCouponClaim != null) {
                btnCouponClaim!!.text = item.getButtonText()
                // Enabled state comes from isButtonClickable() at bind time; the click handler
                // checks it again when tapped.
                btnCouponClaim!!.isEnabled = item.isButtonClickable()
            }

            // 根据状态控制按钮和勾选图标的显示
            if (item.status == 0) {
                // 可领取状态：显示按钮，隐藏勾选图标
                if (btnCouponClaim != null) {
                    // Status 0 is the claimable state: the claim button is shown and the check
                    // icon, reason and overlay are hidden. Any other status takes the else branch
                    // as a selectable coupon.
                    btnCouponClaim!!.visibility = View.VISIBLE
                }
                if (ivCheckStatus != null) {
                    ivCheckStatus!!.visibility = View.GONE
                }
                if (tvUnavailableReason != null) {
                    tvUnavailableReason!!.visibility = View.GONE
                }
                // 可领取优惠券不需要遮罩层
                if (viewDimOverlay != null) {
                    viewDimOverlay!!.visibility = View.GONE
                }
            } else {
                // 隐藏领取按钮，显示勾选图标
                if (btnCouponClaim != null) {
                    // For non-zero status, the claim button is hidden and the check icon reflects
                    // isSelected.
                    btnCouponClaim!!.visibility = View.GONE
                }
                if (ivCheckStatus != null) {
                    ivCheckStatus!!.visibility = View.VISIBLE
                }
                // 根据isSelected状态设置勾选图标
                if (item.isSelected) {
                    if (ivCheckStatus != null) {
                        // Selected coupons never show a reason or overlay, which matches
                        // getUnavailableReason returning an empty string for them.
                        ivCheckStatus!!.setImageResource(R.drawable.order_checkout_check_coupon_ic) // 选中状态
                    }
                    if (tvUnavailableReason != null) {
                        tvUnavailableReason!!.visibility = View.GONE
                    }
                    // 选中状态无遮罩层
                    if (viewDimOverlay != null) {
                        viewDimOverlay!!.visibility = View.GONE
                    }
                } else {
                    if (ivCheckStatus != null) {
                        ivCheckStatus!!.setImageResource(R.drawable.order_checkout_uncheck_coupon_ic) // 未选中状态
                    }
                    if (tvUnavailableReason != null) {
                        // Made visible here, but showUnavailableReason hides it again if the
                        // computed reason is empty.
                        tvUnavailableReason!!.visibility = View.VISIBLE
                    }
                    // 显示不可用原因和遮罩层
                    showUnavailableReason(item)
                }
            }

            // 优惠券类型标签
            when (item.scope) {
                // Scopes 1 to 5 each set the plain tag view and attach a styled text tag to the
                // title through addTag; the five branches differ only in the label text. Any other
                // scope clears the tag text and adds no title tag.
                1 -> {
                    tvCouponTag.text = "全场通用"
                    val config = TagConfig(Type.TEXT)
                    config.text = "全场通用"
                    // Sizes come from dimension resources in pixels; the margin and paddings are
                    // truncated to Int.
                    config.textSize = context.resources.getDimension(com.hjq.base.R.dimen.sp_10)
                    config.radius = context.resources.getDimension(R.dimen.dp_50)
                    config.textColor = Color.parseColor("#FFFFFF")
                    config.backgroundColor = Color.parseColor("#FF5D46")
                    config.marginRight = context.resources.getDimension(R.dimen.dp_2).toInt()
                    config.leftPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                    config.rightPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                    config.topPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                    config.bottomPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                    tvCouponTitle?.addTag(config)
                }

                2 -> {
                    tvCouponTag.text = "全部盲盒"
                    val config = TagConfig(Type.TEXT)
                    config.text = "全部盲盒"
                    config.textSize = context.resources.getDimension(com.hjq.base.R.dimen.sp_10)
                    config.radius = context.resources.getDimension(R.dimen.dp_50)
                    config.textColor = Color.parseColor("#FFFFFF")
                    config.backgroundColor = Color.parseColor("#FF5D46")
                    config.marginRight = context.resources.getDimension(R.dimen.dp_2).toInt()
                    config.leftPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                    config.rightPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                    config.topPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                    config.bottomPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                    tvCouponTitle?.addTag(config)
                }

                3 -> {
                    tvCouponTag.text = "全部商品"
                    val config = TagConfig(Type.TEXT)
                    config.text = "全部商品"
                    config.textSize = context.resources.getDimension(com.hjq.base.R.dimen.sp_10)
                    config.radius = context.resources.getDimension(R.dimen.dp_50)
                    config.textColor = Color.parseColor("#FFFFFF")
                    config.backgroundColor = Color.parseColor("#FF5D46")
                    config.marginRight = context.resources.getDimension(R.dimen.dp_2).toInt()
                    config.leftPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                    config.rightPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                    config.topPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                    config.bottomPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                    tvCouponTitle?.addTag(config)
                }

                4 -> {
                    tvCouponTag.text = "指定盲盒"
                    val config = TagConfig(Type.TEXT)
                    config.text = "指定盲盒"
                    config.textSize = context.resources.getDimension(com.hjq.base.R.dimen.sp_10)
                    config.radius = context.resources.getDimension(R.dimen.dp_50)
                    config.textColor = Color.parseColor("#FFFFFF")
                    config.backgroundColor = Color.parseColor("#FF5D46")
                    config.marginRight = context.resources.getDimension(R.dimen.dp_2).toInt()
                    config.leftPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                    config.rightPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                    config.topPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                    config.bottomPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                    tvCouponTitle?.addTag(config)
                }

                5 -> {
                    tvCouponTag.text = "指定商品"
                    val config = TagConfig(Type.TEXT)
                    config.text = "指定商品"
                    config.textSize = context.resources.getDimension(com.hjq.base.R.dimen.sp_10)
                    config.radius = context.resources.getDimension(R.dimen.dp_50)
                    config.textColor = Color.parseColor("#FFFFFF")
                    config.backgroundColor = Color.parseColor("#FF5D46")
                    config.marginRight = context.resources.getDimension(R.dimen.dp_2).toInt()
                    config.leftPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                    config.rightPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                    config.topPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                    config.bottomPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                    tvCouponTitle?.addTag(config)
                }
                else -> tvCouponTag.text = ""
            }

            // 检查是否不可用：包括未开始、过期、条件不满足、商品类型不允许
            val isUnavailable =
                item.status != 0 && (isNotStarted(item) || !isWithinValidTime(item) || !isPriceConditionMet(
                    item
                ) || !isProductTypeAllowed(item))

            // 领取按钮事件
            if (btnCouponClaim != null) {
                // isUnavailable is computed once per bind and is always false for status 0
                // coupons. It leaves out hasOtherCouponSelected, so a coupon whose only problem is
                // another selected coupon stays tappable even while its stacking reason is shown.
                btnCouponClaim!!.setOnClickListener {
                    // Both the bind-time availability and the coupon's own clickable flag must
                    // hold; otherwise the tap is silently ignored.
                    if (!isUnavailable && item.isButtonClickable()) {
                        Log.d(
                            "CouponListDialogAdapter",
                            "点击优惠券按钮: " + item.title + ", 状态: " + item.status
                        )
                        // 通知外部优惠券按钮被点击
                        if (onCouponClickListener != null) {
                            onCouponClickListener!!.onCouponClick(position, item)
                        }
                    }
                }
            }

            // 优惠券项目点击事件
            itemView.setOnClickListener {
                // Unavailable rows swallow the tap, so neither listener method fires.
                if (isUnavailable) {
                    return@setOnClickListener
                }

                Timber.d("点击优惠券条目: " + item.title)

                // Non-zero status goes to onCouponItemClick. Status 0 reuses onCouponClick, so
                // tapping a claimable row acts like the claim button when isButtonClickable() is
                // true.
                if (item.status != 0) {
                    if (onCouponClickListener != null) {
                        onCouponClickListener!!.onCouponItemClick(position, item)
                    }
                } else {
                    if (item.isButtonClickable() && onCouponClickListener != null) {
                        onCouponClickListener!!.onCouponClick(position, item)
                    }
                }
            }
        }

        /**
         * 显示不可用原因
         */
        private fun showUnavailableReason(item: CouponBean) {
            // Same checks as the bind-time isUnavailable, minus the status test; this method is
            // only called for unselected coupons with a non-zero status.
            val isUnavailable =
                isNotStarted(item) || !isWithinValidTime(item) || !isPriceConditionMet(item) || !isProductTypeAllowed(
                    item
                )
            val reason = getUnavailableReason(item)

            // Example: a coupon that passes the time, price and scope checks while another coupon
            // is selected gets the stacking message with isUnavailable false, so the text shows
            // without the dim overlay.
            if (reason.isNotEmpty()) {
                if (tvUnavailableReason != null) {
                    tvUnavailableReason!!.text = reason
                    tvUnavailableReason!!.visibility = View.VISIBLE
                }
                // When a reason is shown, the overlay follows isUnavailable alone.
                if (isUnavailable) {
                    if (viewDimOverlay != null) {
                        viewDimOverlay!!.visibility = View.VISIBLE
                    }
                } else {
                    if (viewDimOverlay != null) {
                        viewDimOverlay!!.visibility = View.GONE
                    }
                }
            } else {
                // An empty reason means no check failed, so both the reason and the overlay are
                // hidden, overriding the VISIBLE the caller set.
                if (tvUnavailableReason != null) {
                    tvUnavailableReason!!.visibility = View.GONE
                }
                if (viewDimOverlay != null) {
                    viewDimOverlay!!.visibility = View.GONE
                }
            }
        }

        /**
         * 获取不可用原因
         */
        private fun getUnavailableReason(item: CouponBean): String {
            // 如果优惠券已选中，则不显示不可用理由
            if (item.isSelected) {
                // Callers treat an empty reason as usable, so selected coupons never get a reason
                // or overlay.
                return ""
            }

            // 添加调试日志
            Log.d("CouponAdapter", "获取不可用原因 - 标题: " + item.title)
            // These debug lines run every check once more on each call, including the full list
            // scan in hasOtherCouponSelected.
            Log.d("CouponAdapter", "未开始: " + isNotStarted(item))
            Log.d("CouponAdapter", "不在有效时间: " + !isWithinValidTime(item))
            Log.d("CouponAdapter", "价格不满足条件: " + !isPriceConditionMet(item))
            Log.d("CouponAdapter", "商品类型不允许: " + !isProductTypeAllowed(item))
            Log.d("CouponAdapter", "有其他优惠券选中: " + hasOtherCouponSelected(item))

            val reason: String
            // Checks run in priority order and the first failure wins. Not-started must come first
            // because a future start also fails isWithinValidTime: with startTime one hour ahead,
            // isNotStarted is true and isWithinValidTime is false, so swapping them would show the
            // expired message.
            if (isNotStarted(item)) {
                reason = "不可以使用原因：未到使用时间"
            } else if (!isWithinValidTime(item)) {
                reason = "不可以使用原因：已过期"
            } else if (!isPriceConditionMet(item)) {
                reason = "不可以使用原因：此价格不在优惠范围内"
            } else if (!isProductTypeAllowed(item)) {
                // Scope failures get a scope-specific message from
                // getProductTypeUnavailableReason.
                reason = getProductTypeUnavailableReason(item)
            } else if (hasOtherCouponSelected(item)) {
                // Reached only for unselected items because of the early return.
                // hasOtherCouponSelected is true when another coupon in the list is selected.
                reason = "不可与已选中的优惠券叠加使用"
            } else {
                // Empty means no reason applies; showUnavailableReason then hides both the reason
                // and the overlay.
                reason = ""
            }

            Log.d("CouponAdapter", "最终原因: " + reason)
            return reason
        }

        /**
         * 检查是否有其他优惠券被选中
         */
        private fun hasOtherCouponSelected(currentItem: CouponBean): Boolean {
            // 检查列表中除当前优惠券外是否有其他优惠券被选中
            for (i in 0 until itemCount) {
                // Compared by reference with !==, so a different object with identical fields
                // still counts as another coupon. Any selected coupon in the list makes this true,
                // and each call scans the whole list.
                val other = getItem(i)
                if (other !== currentItem && other.isSelected) {
                    return true
                }
            }
            return false
        }

        /**
         * 检查优惠券是否在有效时间内
         */
        private fun isWithinValidTime(item: CouponBean): Boolean {
            val currentTime = System.currentTimeMillis()
            val startTime = item.startTime
            val endTime = item.endTime

            // Both bounds are inclusive and compared directly with epoch milliseconds, so
            // startTime and endTime must be in that unit. Example: a currentTime equal to endTime
            // is still valid; one millisecond later it is not.
            return currentTime >= startTime && currentTime <= endTime
        }

        /**
         * 检查优惠券是否未到使用时间
         */
        private fun isNotStarted(item: CouponBean): Boolean {
            val currentTime = System.currentTimeMillis()
            val startTime = item.startTime

            // True only before startTime; after endTime this is false and expiry is reported
            // through isWithinValidTime.
            return currentTime < startTime
        }

        /**
         * 检查价格条件是否满足
         */
        private fun isPriceConditionMet(item: CouponBean): Boolean {
            // Inclusive Double comparison: with minAmount 100.0, a total of 100.0 passes and 99.99
            // fails.
            return orderTotalPrice >= item.minAmount
        }

        /**
         * 检查商品类型是否允许
         * 优惠券类型: 1：全场通用, 2：全部盲盒, 3：全部商品, 4:指定盲盒, 5:指定商品
         */
        private fun isProductTypeAllowed(item: CouponBean): Boolean {
            // Scope 1 always passes; scopes 2 and 3 are opposite outcomes of hasBlindBoxProducts;
            // scopes 4 and 5 need order-level IDs; any other scope value is rejected.
            when (item.scope) {
                1 // 全场通用，所有商品都可用
                    -> return true

                2 // 全部盲盒，只有订单中包含盲盒商品时才可用
                    -> return hasBlindBoxProducts

                3 // 全部商品，只有订单中不包含盲盒商品时才可用
                    -> return !hasBlindBoxProducts

                // Three gates in order: the order contains blind boxes, a current ID is set, and
                // the coupon lists at least one blind box. Then equality against any entry
                // decides. For example, blindbox [a, b] with current ID b passes, while [a] fails.
                4 // 指定盲盒，需要检查具体的盲盒ID
                    -> {
                    // 需要检查订单中的商品是否包含指定的盲盒，并且blindbox数组不能为空
                    if (!hasBlindBoxProducts) {
                        Log.d("CouponAdapter", "指定盲盒优惠券但当前订单不包含盲盒商品")
                        return false
                    }
                    if (currentBlindBoxId.isNullOrEmpty()) {
                        Log.d("CouponAdapter", "当前盲盒ID为空，无法匹配指定盲盒优惠券")
                        return false
                    }
                    // 检查优惠券的blindbox数组中是否包含当前盲盒ID
                    if (item.blindbox.isEmpty()) {
                        Log.d("CouponAdapter", "指定盲盒优惠券的blindbox数组为空，不允许使用")
                        return false
                    }
                    val isMatched = item.blindbox.any { it == currentBlindBoxId }
                    Log.d(
                        "CouponAdapter",
                        "指定盲盒优惠券匹配结果: 当前盲盒ID=$currentBlindBoxId, 优惠券盲盒列表=${item.blindbox}, 在列表中=$isMatched"
                    )
                    return isMatched
                }

                5 // 指定商品，需要检查SKU ID是否匹配
                    -> return isSpecificProductAllowed(item)

                else -> return false
            }
        }

        /**
         * 检查指定商品优惠券是否适用（使用SKU Id匹配）
         */
        private fun isSpecificProductAllowed(coupon: CouponBean): Boolean {
            Log.d("CouponAdapter", "=== 开始检查指定商品优惠券适用性 ===")
            Log.d("CouponAdapter", "优惠券: ${coupon.title}, ID: ${coupon.id}")
            Log.d("CouponAdapter", "优惠券scope: ${coupon.scope}")

            // This null-or-empty check is what the later orderItems!! relies on.
            if (orderItems.isNullOrEmpty()) {
                Log.d("CouponAdapter", "❌ 没有订单商品信息，优惠券不适用")
                return false
            }

            Log.d("CouponAdapter", "✅ 订单商品数量: ${orderItems?.size}")

            // 检查优惠券原始sku字段
            Log.d("CouponAdapter", "优惠券原始sku字段: ${coupon.sku}")
            Log.d("CouponAdapter", "优惠券sku是否为null: ${coupon.sku == null}")
            Log.d("CouponAdapter", "优惠券sku是否为空: ${coupon.sku.isEmpty()}")

            // 检查优惠券适用的SKU ID列表
            val couponSkuIds = coupon.sku

            // A null or empty SKU list on the coupon rejects it outright.
            if (couponSkuIds.isNullOrEmpty()) {
                Log.d("CouponAdapter", "❌ 优惠券没有指定SKU列表，不适用")
                return false
            }

            Log.d("CouponAdapter", "✅ 优惠券SKU数量: ${couponSkuIds.size}")
            Log.d("CouponAdapter", "优惠券适用的SKU ID列表: $couponSkuIds")

            // 获取订单中商品的SKU ID列表
            val orderSkuIds = orderItems!!.map {
                // Logs each cart line and collects its skuId in cart order, keeping duplicates.
                Log.d(
                    "CouponAdapter",
                    "订单商品: ${it.title}, SKU ID=${it.skuId}, 商品ID=${it.commodityId}"
                )
                it.skuId
            }
            Log.d("CouponAdapter", "订单商品的SKU ID列表: $orderSkuIds")

            // 检查是否有匹配的SKU ID
            val matchingSkus = couponSkuIds.filter { it in orderSkuIds }
            // One shared SKU is enough. Example: coupon SKUs [A, B] and order SKUs [B, C] give
            // matches [B], so the coupon is allowed; coupon SKUs [A] against [B, C] give no
            // matches and false.
            val isAllowed = matchingSkus.isNotEmpty()

            Log.d("CouponAdapter", "匹配的SKU ID: $matchingSkus")
            Log.d("CouponAdapter", "SKU匹配结果: ${if (isAllowed) "✅ 匹配成功" else "❌ 无匹配"}")
            Log.d("CouponAdapter", "=== 指定商品优惠券适用性检查结束 ===")

            return isAllowed
        }

        /**
         * 获取商品类型不可用原因
         */
        private fun getProductTypeUnavailableReason(item: CouponBean): String {
            // Called only from getUnavailableReason after isProductTypeAllowed has failed. At that
            // point a scope 2 order has no blind boxes and a scope 3 order has some, so those
            // scopes get the blind-box-only and no-blind-box messages respectively.
            return when (item.scope) {
                2 // 全部盲盒
                    -> if (!hasBlindBoxProducts) "不可以使用原因：仅限盲盒商品使用" else "不可以使用原因：此类型商品不可以用"

                3 // 全部商品
                    -> if (hasBlindBoxProducts) "不可以使用原因：盲盒商品不可使用" else "不可以使用原因：此类型商品不可以用"

                4 // 指定盲盒
                    -> "不可以使用原因：仅限指定盲盒使用"

                5 // 指定商品
                    -> "不可以使用原因：仅限指定商品使用"

                else -> "不可以使用原因：此类型商品不可以用"
            }
        }
    }
}
