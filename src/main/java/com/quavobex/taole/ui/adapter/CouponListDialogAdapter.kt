/*
 * Fills a dialog list with coupons, one row per CouponBean, using the single row layout
 * coupon_list_dialog_item. For each row, the inner ViewHolder copies the coupon's title,
 * description, validity, amount and button state into the views, and labels the row by the
 * coupon's scope. It also installs two click handlers: one on the claim button and one on the
 * whole row. Both handlers report through the one nullable listener kept on the adapter. The
 * handlers read that listener when a click happens, so setOnCouponClickListener can be called
 * before or after rows are bound.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import android.view.ViewGroup
import android.widget.TextView
import com.hjq.shape.view.ShapeTextView
import com.view.text.addTag
import com.view.text.config.TagConfig
import com.view.text.config.Type
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.bean.CouponBean
import com.quavobex.taole.utils.TextFormatUtils
import timber.log.Timber

class CouponListDialogAdapter(context: Context): AppAdapter<CouponBean>(context) {
    
    /**
     * Read at click time rather than at bind time. While it is null, clicks still run but nothing
     * is reported.
     */
    private var onCouponClickListener: OnCouponClickListener? = null

    /**
     * Callbacks for the two click targets in a row. Both receive the adapter position and the bean
     * captured at the row's latest bind.
     */
    interface OnCouponClickListener {
        /**
         * 优惠券按钮点击事件
         */
        fun onCouponClick(position: Int, coupon: CouponBean)

        /**
         * 优惠券条目点击事件
         */
        fun onCouponItemClick(position: Int, coupon: CouponBean)
    }

    /**
     * Inner so it can reach the adapter's getItem, context and listener field. One instance is
     * made per created row and then rebound to different positions.
     */
    inner class ViewHolder: AppViewHolder(R.layout.coupon_list_dialog_item) {

        /**
         * These four views and btnCouponClaim are looked up on first access and cached for the
         * life of the holder. tvCouponTag is looked up eagerly when the holder is constructed.
         */
        private val tvCouponTitle by lazy{ itemView.findViewById<TextView>(R.id.tv_coupon_title) }
        private val tvCouponDesc by lazy{ itemView.findViewById<TextView>(R.id.tv_coupon_description) }
        private val tvCouponValidity by lazy{ itemView.findViewById<TextView>(R.id.tv_coupon_valid_period) }
        private val tvCouponPrice by lazy{ itemView.findViewById<TextView>(R.id.tv_coupon_amount) }
        private val btnCouponClaim by lazy{ itemView.findViewById<ShapeTextView>(R.id.btn_coupon_use) }
        private val tvCouponTag: TextView = itemView.findViewById(R.id.tv_coupon_tag)

        /**
         * Rewrites every displayed field and both click listeners on each bind, so a recycled row
         * keeps nothing from the coupon it showed before.
         */
        override fun onBindView(position: Int) {
            val couponBean = getItem(position)

            // 设置标题
            tvCouponTitle?.text = couponBean.title

            // 设置描述
            tvCouponDesc?.text = couponBean.getFormattedDescription()

            // 设置有效期
            tvCouponValidity?.text = couponBean.getFormattedValidity()

            // 设置金额 - 显示优惠金额，不是实际价格
            tvCouponPrice?.text = TextFormatUtils.formatSimplePrice(couponBean.getFormattedAmount().toDouble())

            // 设置按钮文本
            btnCouponClaim?.text = couponBean.getButtonText()

            // 设置按钮状态
            btnCouponClaim?.isEnabled = couponBean.isButtonClickable()

            // 设置优惠券标签
            val status = couponBean.status
            // Mapping of scope values to labels: 1 → 全场通用, 2 → 全部盲盒, 3 → 全部商品, 4 → 指定盲盒, 5 → 指定商品.
            val scope = couponBean.scope

            // Only scopes 1 to 5 set the tag text and title tag; any other value clears the tag
            // text and adds no title tag.
            when (scope) {
                // Each numbered branch sets the tag view's text unconditionally, but adds the
                // inline title tag only when the title is non-empty. For example, scope 3 with an
                // empty title shows 全部商品 in tvCouponTag but adds no tag to the title.
                1 -> {
                    tvCouponTag.text = "全场通用"
                    if (!TextUtils.isEmpty(couponBean.title)) {
                        // The five branches build identical TagConfig styling, and only the label
                        // text differs, so a styling change has to be repeated in all five.
                        val tagConfig = TagConfig(Type.TEXT)
                        tagConfig.text = "全场通用"
                        // getDimension returns the resource already converted to pixels as a
                        // float. Text size and radius keep the fraction.
                        tagConfig.textSize = context.resources.getDimension(com.hjq.base.R.dimen.sp_10)
                        tagConfig.radius = context.resources.getDimension(R.dimen.dp_50)
                        tagConfig.textColor = Color.parseColor("#FFFFFF") // 白色文字
                        tagConfig.backgroundColor = Color.parseColor("#FF5D46") // 红色背景

                        // Margin and padding are cut to whole pixels with toInt, which truncates.
                        // For example, 4dp at a 2.625 density gives 10.5px, stored as 10.
                        tagConfig.marginRight = context.resources.getDimension(R.dimen.dp_2).toInt()
                        tagConfig.leftPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                        tagConfig.rightPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                        tagConfig.topPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                        tagConfig.bottomPadding = context.resources.getDimension(R.dimen.dp_2).toInt()

                        // addTag comes from the com.view.text extension imported above and is
                        // applied to the title view whose text was set earlier in this bind.
                        tvCouponTitle?.addTag(tagConfig)
                    }
                }
                2 -> {
                    tvCouponTag.text = "全部盲盒"
                    if (!TextUtils.isEmpty(couponBean.title)) {
                        val tagConfig = TagConfig(Type.TEXT)
                        tagConfig.text = "全部盲盒"
                        tagConfig.textSize = context.resources.getDimension(com.hjq.base.R.dimen.sp_10)
                        tagConfig.radius = context.resources.getDimension(R.dimen.dp_50)
                        tagConfig.textColor = Color.parseColor("#FFFFFF") // 白色文字
                        tagConfig.backgroundColor = Color.parseColor("#FF5D46") // 红色背景

                        tagConfig.marginRight = context.resources.getDimension(R.dimen.dp_2).toInt()
                        tagConfig.leftPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                        tagConfig.rightPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                        tagConfig.topPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                        tagConfig.bottomPadding = context.resources.getDimension(R.dimen.dp_2).toInt()

                        tvCouponTitle?.addTag(tagConfig)
                    }
                }
                3 -> {
                    tvCouponTag.text = "全部商品"
                    if (!TextUtils.isEmpty(couponBean.title)) {
                        val tagConfig = TagConfig(Type.TEXT)
                        tagConfig.text = "全部商品"
                        tagConfig.textSize = context.resources.getDimension(com.hjq.base.R.dimen.sp_10)
                        tagConfig.radius = context.resources.getDimension(R.dimen.dp_50)
                        tagConfig.textColor = Color.parseColor("#FFFFFF") // 白色文字
                        tagConfig.backgroundColor = Color.parseColor("#FF5D46") // 红色背景

                        tagConfig.marginRight = context.resources.getDimension(R.dimen.dp_2).toInt()
                        tagConfig.leftPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                        tagConfig.rightPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                        tagConfig.topPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                        tagConfig.bottomPadding = context.resources.getDimension(R.dimen.dp_2).toInt()

                        tvCouponTitle?.addTag(tagConfig)
                    }
                }
                4 -> {
                    tvCouponTag.text = "指定盲盒"
                    if (!TextUtils.isEmpty(couponBean.title)) {
                        val tagConfig = TagConfig(Type.TEXT)
                        tagConfig.text = "指定盲盒"
                        tagConfig.textSize = context.resources.getDimension(com.hjq.base.R.dimen.sp_10)
                        tagConfig.radius = context.resources.getDimension(R.dimen.dp_50)
                        tagConfig.textColor = Color.parseColor("#FFFFFF") // 白色文字
                        tagConfig.backgroundColor = Color.parseColor("#FF5D46") // 红色背景

                        tagConfig.marginRight = context.resources.getDimension(R.dimen.dp_2).toInt()
                        tagConfig.leftPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                        tagConfig.rightPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                        tagConfig.topPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                        tagConfig.bottomPadding = context.resources.getDimension(R.dimen.dp_2).toInt()

                        tvCouponTitle?.addTag(tagConfig)
                    }
                }
                5 -> {
                    tvCouponTag.text = "指定商品"
                    if (!TextUtils.isEmpty(couponBean.title)) {
                        val tagConfig = TagConfig(Type.TEXT)
                        tagConfig.text = "指定商品"
                        tagConfig.textSize = context.resources.getDimension(com.hjq.base.R.dimen.sp_10)
                        tagConfig.radius = context.resources.getDimension(R.dimen.dp_50)
                        tagConfig.textColor = Color.parseColor("#FFFFFF") // 白色文字
                        tagConfig.backgroundColor = Color.parseColor("#FF5D46") // 红色背景

                        tagConfig.marginRight = context.resources.getDimension(R.dimen.dp_2).toInt()
                        tagConfig.leftPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                        tagConfig.rightPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                        tagConfig.topPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                        tagConfig.bottomPadding = context.resources.getDimension(R.dimen.dp_2).toInt()

                        tvCouponTitle?.addTag(tagConfig)
                    }
                }
                else -> tvCouponTag.text = ""
            }
            
            // 设置按钮点击事件
            btnCouponClaim?.setOnClickListener {
                // Repeats the same isButtonClickable check that set isEnabled, so the callback is
                // gated on the coupon's own state at click time, not only on the view's enabled
                // flag.
                if (couponBean.isButtonClickable()) {
                    Log.d("CouponListDialogAdapter", "点击优惠券按钮: ${couponBean.title}, 状态: ${couponBean.status}")
                    // Uses the position and bean captured when this row was bound. If the data
                    // shifts without a rebind, the callback receives those bound values.
                    onCouponClickListener?.onCouponClick(position, couponBean)
                }
            }

            // 设置整个item的点击事件
            itemView.setOnClickListener {
                // Unlike the button handler, the row handler has no clickability check, so
                // onCouponItemClick fires for every coupon, whatever its status.
                Timber.d("点击优惠券条目: ${couponBean.title}")
                onCouponClickListener?.onCouponItemClick(position, couponBean)
            }
        }
    }

    /**
     * viewType is not consulted, so every row gets the same ViewHolder and layout.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AppViewHolder {
        // ViewHolder takes no parameters because it is inner and gets its layout from the
        // AppViewHolder constructor argument.
        return ViewHolder()
    }
    
    /**
     * 设置优惠券点击监听器
     */
    fun setOnCouponClickListener(listener: OnCouponClickListener?) {
        // Replaces any earlier listener. Passing null stops all callbacks, while existing rows
        // keep their click handlers installed.
        this.onCouponClickListener = listener
    }
}
