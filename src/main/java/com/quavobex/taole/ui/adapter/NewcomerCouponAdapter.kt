/*
 * Shows NewcomerCouponBean items as rows of the newcomer_coupon_item layout, filling in the title,
 * description, formatted amount, button label and a scope label. Each row's button passes its
 * position and item to one optional OnCouponClickListener. The adapter never changes claim state
 * on a click by itself. A caller that learns a coupon was claimed calls updateCouponStatus, which
 * writes isClaimed on the stored item and asks for that row to be bound again. The item's scope
 * code picks one of five fixed labels, which appear both in a separate tag view and as a styled
 * tag attached to the title.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import com.hjq.shape.view.ShapeButton
import com.view.text.addTag
import com.view.text.config.TagConfig
import com.view.text.config.Type
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.bean.NewcomerCouponBean
import timber.log.Timber

/**
 * Every row uses the same holder type, whatever viewType the list reports.
 */
class NewcomerCouponAdapter(context: Context) : AppAdapter<NewcomerCouponBean>(context) {

    /**
     * Called with the row position and the item as they were captured when that row was last
     * bound.
     */
    interface OnCouponClickListener {
        fun onCouponClick(position: Int, coupon: NewcomerCouponBean)
    }

    /**
     * Holds only one listener at a time, and setting null clears it. Clicks that happen while it
     * is null are logged and then dropped.
     */
    private var onCouponClickListener: OnCouponClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    fun setOnCouponClickListener(listener: OnCouponClickListener?) {
        this.onCouponClickListener = listener
    }

    /**
     * Changes the item in place instead of replacing the list. The rebind then shows the new
     * isClaimed through the row's usual binding.
     */
    fun updateCouponStatus(position: Int, isClaimed: Boolean) {
        // A position outside the list is ignored with no error. For example, with 3 items,
        // positions -1 and 3 both do nothing.
        if (position >= 0 && position < data.size) {
            data[position].isClaimed = isClaimed
            // Rebinding the row also attaches a fresh click listener, so its captured coupon and
            // position are current again.
            notifyItemChanged(position)
        }
    }

    /**
     * The four nullable views are looked up lazily on first use, so a missing id gives null and
     * its update is skipped. tvCouponTag is looked up once, when the holder is built.
     */
    inner class ViewHolder : AppViewHolder(R.layout.newcomer_coupon_item) {
        private val tvCouponTitle: TextView? by lazy { findViewById(R.id.tv_coupon_title) }
        private val tvCouponDesc: TextView? by lazy { findViewById(R.id.tv_coupon_desc) }
        private val tvCouponPrice: TextView? by lazy { findViewById(R.id.tv_coupon_price) }
        private val btnCouponClaim: ShapeButton? by lazy { findViewById(R.id.btn_coupon_claim) }

        private val tvCouponTag: TextView = findViewById(R.id.tv_coupon_tag)

        /**
         * Runs each time a recycled holder shows a new item, so every view it touches has to be
         * set on each bind.
         */
        override fun onBindView(position: Int) {
            val coupon = getItem(position)
            tvCouponTitle?.text = coupon.title
            tvCouponDesc?.text = coupon.description
            tvCouponPrice?.text = coupon.getFormattedAmount()
            btnCouponClaim?.text = coupon.getButtonText()

            // The button is enabled on every bind, whatever isClaimed holds. This also undoes any
            // disabled state left from an earlier item.
            btnCouponClaim?.let { btn ->
                btn.isEnabled = true
            }

            // 根据适用范围显示标签
            when(coupon.scope){
                // Any scope other than 1 to 5 clears tvCouponTag and adds no title tag.
                1 -> {
                    tvCouponTag.setText("全场通用")
                    // All five scope branches build the same style and differ only in the label
                    // text, which is written into both tvCouponTag and this title tag. A style
                    // change has to be made in all five branches.
                    val config = TagConfig(Type.TEXT).apply {
                        this.text ="全场通用"
                        // getDimension returns a pixel float for the current density. The padding
                        // and margin values below are truncated with toInt, so 5.25 px becomes 5.
                        textSize = context.resources.getDimension(com.hjq.base.R.dimen.sp_10)
                        radius = context.resources.getDimension(R.dimen.dp_50)
                        textColor  = Color.parseColor("#FFFFFF")
                        backgroundColor  = Color.parseColor("#FF5D46")
                        marginRight = context.resources.getDimension(R.dimen.dp_2).toInt()
                        leftPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                        rightPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                        topPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                        bottomPadding = context.resources.getDimension(R.dimen.dp_2).toInt()

                    }
                    // The tag is added after the title text was set earlier in this bind.
                    tvCouponTitle?.addTag(config)
                }
                // Same handling as scope 1, only with its own label.
                2 -> {
                    tvCouponTag.setText("全部盲盒")
                    val config = TagConfig(Type.TEXT).apply {
                        this.text ="全部盲盒"
                        textSize = context.resources.getDimension(com.hjq.base.R.dimen.sp_10)
                        radius = context.resources.getDimension(R.dimen.dp_50)
                        textColor  = Color.parseColor("#FFFFFF")
                        backgroundColor  = Color.parseColor("#FF5D46")
                        marginRight = context.resources.getDimension(R.dimen.dp_2).toInt()
                        leftPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                        rightPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                        topPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                        bottomPadding = context.resources.getDimension(R.dimen.dp_2).toInt()

                    }
                    tvCouponTitle?.addTag(config)
                }
                // Same handling as scope 1, only with its own label.
                3 -> {
                    tvCouponTag.setText("全部商品")
                    val config = TagConfig(Type.TEXT).apply {
                        this.text ="全部商品"
                        textSize = context.resources.getDimension(com.hjq.base.R.dimen.sp_10)
                        radius = context.resources.getDimension(R.dimen.dp_50)
                        textColor  = Color.parseColor("#FFFFFF")
                        backgroundColor  = Color.parseColor("#FF5D46")
                        marginRight = context.resources.getDimension(R.dimen.dp_2).toInt()
                        leftPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                        rightPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                        topPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                        bottomPadding = context.resources.getDimension(R.dimen.dp_2).toInt()

                    }
                    tvCouponTitle?.addTag(config)
                }
                // Same handling as scope 1, only with its own label.
                4 -> {
                    tvCouponTag.setText("指定盲盒")
                    val config = TagConfig(Type.TEXT).apply {
                        this.text ="指定盲盒"
                        textSize = context.resources.getDimension(com.hjq.base.R.dimen.sp_10)
                        radius = context.resources.getDimension(R.dimen.dp_50)
                        textColor  = Color.parseColor("#FFFFFF")
                        backgroundColor  = Color.parseColor("#FF5D46")
                        marginRight = context.resources.getDimension(R.dimen.dp_2).toInt()
                        leftPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                        rightPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                        topPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                        bottomPadding = context.resources.getDimension(R.dimen.dp_2).toInt()

                    }
                    tvCouponTitle?.addTag(config)
                }
                // Same handling as scope 1, only with its own label.
                5 -> {

                    tvCouponTag.setText("指定商品")
                    val config = TagConfig(Type.TEXT).apply {
                        this.text ="指定商品"
                        textSize = context.resources.getDimension(com.hjq.base.R.dimen.sp_10)
                        radius = context.resources.getDimension(R.dimen.dp_50)
                        textColor  = Color.parseColor("#FFFFFF")
                        backgroundColor  = Color.parseColor("#FF5D46")
                        marginRight = context.resources.getDimension(R.dimen.dp_2).toInt()
                        leftPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                        rightPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                        topPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                        bottomPadding = context.resources.getDimension(R.dimen.dp_2).toInt()

                    }
                    tvCouponTitle?.addTag(config)
                }
                else -> tvCouponTag.text = ""
            }
            // 设置按钮点击事件
            btnCouponClaim?.setOnClickListener { view ->
                Timber.d("点击优惠券: ${coupon.title}, 已领取状态: ${coupon.isClaimed}")
                // The listener is read when the click happens, not at bind time, so a listener set
                // after binding still gets clicks.
                onCouponClickListener?.onCouponClick(position, coupon)
            }
        }
    }
}
