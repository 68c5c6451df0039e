/*
 * Feeds a RecyclerView of coupon cards from one of two lists: coupons returned by the coupon API,
 * or locally built CouponInfo entries. setApiData and setData each replace their own list, set
 * isApiData to choose it, and refresh the whole list. getItemCount and onBindViewHolder then both
 * read only the chosen list. API rows get a button style picked from state, received flag and
 * inventory, plus a scope tag on the title, while local rows just show their fields. Button taps
 * go to the registered OnCouponClickListener, and API taps are forwarded only when the coupon can
 * be received.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.view.text.addTag
import com.view.text.config.TagConfig
import com.view.text.config.Type
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.http.api.coupon.CouponsToBeReceivedApi
import com.quavobex.taole.utils.TextFormatUtils

/**
 * Keeps the context it is given to inflate rows and to read colors and dimensions while binding
 * API coupons.
 */
class CouponAdapter(
    private val context: Context
) : RecyclerView.Adapter<CouponAdapter.ViewHolder>() {

    // API 数据（待领取）
    private val apiCoupons: MutableList<CouponsToBeReceivedApi.CouponInfo> = mutableListOf()

    // 本地数据
    private val localCoupons: MutableList<CouponInfo> = mutableListOf()

    // 当前使用的数据源：true=API数据，false=本地数据
    private var isApiData = false

    /**
     * Tap callbacks, one per data source: onCouponReceive only ever gets API coupons and
     * onCouponUse only ever gets local CouponInfo rows.
     */
    interface OnCouponClickListener {
        fun onCouponReceive(coupon: CouponsToBeReceivedApi.CouponInfo)
        fun onCouponUse(coupon: CouponInfo)
    }

    /**
     * Null until setOnCouponClickListener is called; both click handlers use a safe call, so taps
     * made before then are dropped.
     */
    private var listener: OnCouponClickListener? = null

    /**
     * Copies the given entries into the adapter's own list, so later changes to the caller's list
     * do not show until this is called again. The local list is left as it was but is ignored
     * until setData switches back, and an empty list shows zero rows.
     */
    fun setApiData(data: List<CouponsToBeReceivedApi.CouponInfo>) {
        apiCoupons.clear()
        apiCoupons.addAll(data)
        isApiData = true
        // A full refresh is used because switching sources can change the row count and every row
        // at once.
        notifyDataSetChanged()
    }

    /**
     * Mirror of setApiData for local coupons: it copies the entries and selects the local list,
     * leaving apiCoupons untouched.
     */
    fun setData(data: List<CouponInfo>) {
        localCoupons.clear()
        localCoupons.addAll(data)
        isApiData = false
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false so RecyclerView adds the row itself, while passing parent still
        // applies the item's layout params.
        val view = LayoutInflater.from(context).inflate(R.layout.coupon_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * Binding uses whichever list is active. The position indexes the same list that
     * getItemCount sized, so it stays in range.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (isApiData) {
            // 绑定 API 数据
            bindApiCoupon(holder, apiCoupons[position], position)
        } else {
            bindLocalCoupon(holder, localCoupons[position], position)
        }
    }

    // 绑定本地优惠券数据
    private fun bindLocalCoupon(holder: ViewHolder, coupon: CouponInfo, position: Int) {
        holder.titleText.text = coupon.title
        holder.descriptionText.text = coupon.description
        holder.validPeriodText.text = coupon.validPeriod
        // amount is an Int, widened to Double so both sources use the same price formatter; for
        // example 5 becomes 5.0 before formatting.
        holder.amountText.text = TextFormatUtils.formatSimplePrice(coupon.amount.toDouble())
        holder.useButton.text = coupon.buttonText
        // The button is always enabled and the tag label is blanked here, because a holder reused
        // from an API row may still show that row's values.
        holder.useButton.isEnabled = true
        holder.tvCouponTag.text = ""
        // The lambda captures the coupon bound in this call, so a tap reports this row's item.
        holder.useButton.setOnClickListener {
            onLocalCouponClick(position, coupon)
        }
    }

    // 绑定 API 优惠券数据
    private fun bindApiCoupon(holder: ViewHolder, coupon: CouponsToBeReceivedApi.CouponInfo, position: Int) {
        holder.titleText.text = coupon.getName()
        holder.descriptionText.text = coupon.getDetail()
        // A fixed prefix is placed before validPeriodText; the local path shows validPeriod with
        // no prefix.
        holder.validPeriodText.text = "有效期：${coupon.validPeriodText}"
        // A null amount is shown as 0.0.
        holder.amountText.text = TextFormatUtils.formatSimplePrice(coupon.amount ?: 0.0)
        holder.useButton.text = coupon.getButtonText()
        // Enabled state comes only from canReceive() and does not depend on the style chosen
        // below; onApiCouponClick checks canReceive() again at tap time.
        holder.useButton.isEnabled = coupon.canReceive()

        // 根据状态设置按钮样式
        when (coupon.getState()) {
            // States 0 and 2 get the gray style, and state 1 is split further below. Any other
            // state sets no style, so the button keeps the background and text color it already
            // had.
            0 -> {
                holder.useButton.setBackgroundResource(R.drawable.coupon_button_bg_gray)
                holder.useButton.setTextColor(context.getColor(R.color.grey_dark))
            }
            1 -> {
                // The checks run in order. A received coupon stays gray even with stock left.
                // Otherwise stock above zero gets the pink style, and a null inventory counts as 0
                // and falls to gray. For example, isReceived null with inventory 3 gives pink, and
                // isReceived null with inventory null gives gray. A null received flag counts as
                // not received.
                if (coupon.getIsReceived() == true) {
                    // 已领取
                    holder.useButton.setBackgroundResource(R.drawable.coupon_button_bg_gray)
                    holder.useButton.setTextColor(context.getColor(R.color.grey_dark))
                } else if ((coupon.getInventory() ?: 0) > 0) {
                    // 可领取
                    holder.useButton.setBackgroundResource(R.drawable.coupon_button_bg)
                    holder.useButton.setTextColor(context.getColor(R.color.pink))
                } else {
                    // 已抢光
                    holder.useButton.setBackgroundResource(R.drawable.coupon_button_bg_gray)
                    holder.useButton.setTextColor(context.getColor(R.color.grey_dark))
                }
            }
            2 -> {
                holder.useButton.setBackgroundResource(R.drawable.coupon_button_bg_gray)
                holder.useButton.setTextColor(context.getColor(R.color.grey_dark))
            }
        }

        // 设置优惠券标签
        when (coupon.getScope()) {
            // Scopes 1 to 5 each write their label into tvCouponTag and prepend a tag with the
            // same styling to the title text. Any other scope clears the label and sets no tag.
            1 -> { // 全场通用
                holder.tvCouponTag.text = "全场通用"
                // getDimension returns pixels as a Float: textSize and radius keep that value,
                // while the margin and paddings are truncated with toInt().
                val configBuilder = TagConfig(Type.TEXT)
                configBuilder.text = "全场通用"
                configBuilder.textSize = context.resources.getDimension(com.hjq.base.R.dimen.sp_10)
                configBuilder.radius = context.resources.getDimension(R.dimen.dp_50)
                configBuilder.setTextColor(Color.parseColor("#FFFFFF"))
                configBuilder.setBackgroundColor(Color.parseColor("#FF5D46"))
                configBuilder.marginRight = context.resources.getDimension(R.dimen.dp_2).toInt()
                configBuilder.leftPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                configBuilder.rightPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                configBuilder.topPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                configBuilder.bottomPadding =
                    context.resources.getDimension(R.dimen.dp_2).toInt()
                // The tag goes on titleText, whose text was set from getName() at the top of this
                // method.
                holder.titleText.addTag(configBuilder)

            }
            2 -> { // 全部盲盒
                holder.tvCouponTag.text = "全部盲盒"
                val configBuilder = TagConfig(Type.TEXT)
                configBuilder.text = "全部盲盒"
                configBuilder.textSize = context.resources.getDimension(com.hjq.base.R.dimen.sp_10)
                configBuilder.radius = context.resources.getDimension(R.dimen.dp_50)
                configBuilder.setTextColor(Color.parseColor("#FFFFFF"))
                configBuilder.setBackgroundColor(Color.parseColor("#FF5D46"))
                configBuilder.marginRight = context.resources.getDimension(R.dimen.dp_2).toInt()
                configBuilder.leftPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                configBuilder.rightPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                configBuilder.topPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                configBuilder.bottomPadding =
                    context.resources.getDimension(R.dimen.dp_2).toInt()
                holder.titleText.addTag(configBuilder)
            }
            3 -> { // 全部商品
                holder.tvCouponTag.text = "全部商品"
                val configBuilder = TagConfig(Type.TEXT)
                configBuilder.text = "全部商品"
                configBuilder.textSize = context.resources.getDimension(com.hjq.base.R.dimen.sp_10)
                configBuilder.radius = context.resources.getDimension(R.dimen.dp_50)
                configBuilder.setTextColor(Color.parseColor("#FFFFFF"))
                configBuilder.setBackgroundColor(Color.parseColor("#FF5D46"))
                configBuilder.marginRight = context.resources.getDimension(R.dimen.dp_2).toInt()
                configBuilder.leftPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                configBuilder.rightPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                configBuilder.topPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                configBuilder.bottomPadding =
                    context.resources.getDimension(R.dimen.dp_2).toInt()
                holder.titleText.addTag(configBuilder)
            }
            4 -> { // 指定盲盒
                holder.tvCouponTag.text = "指定盲盒"
                val configBuilder = TagConfig(Type.TEXT)
                configBuilder.text = "指定盲盒"
                configBuilder.textSize = context.resources.getDimension(com.hjq.base.R.dimen.sp_10)
                configBuilder.radius = context.resources.getDimension(R.dimen.dp_50)
                configBuilder.setTextColor(Color.parseColor("#FFFFFF"))
                configBuilder.setBackgroundColor(Color.parseColor("#FF5D46"))
                configBuilder.marginRight = context.resources.getDimension(R.dimen.dp_2).toInt()
                configBuilder.leftPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                configBuilder.rightPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                configBuilder.topPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                configBuilder.bottomPadding =
                    context.resources.getDimension(R.dimen.dp_2).toInt()
                holder.titleText.addTag(configBuilder)

            }
            5 -> { // 指定商品
                holder.tvCouponTag.text = "指定商品"
                val configBuilder = TagConfig(Type.TEXT)
                configBuilder.text = "指定商品"
                configBuilder.textSize = context.resources.getDimension(com.hjq.base.R.dimen.sp_10)
                configBuilder.radius = context.resources.getDimension(R.dimen.dp_50)
                configBuilder.setTextColor(Color.parseColor("#FFFFFF"))
                configBuilder.setBackgroundColor(Color.parseColor("#FF5D46"))
                configBuilder.marginRight = context.resources.getDimension(R.dimen.dp_2).toInt()
                configBuilder.leftPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                configBuilder.rightPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                configBuilder.topPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                configBuilder.bottomPadding =
                    context.resources.getDimension(R.dimen.dp_2).toInt()
                holder.titleText.addTag(configBuilder)
            }
            else -> holder.tvCouponTag.text = ""
        }


        // The click handler is set on every bind, so a reused holder does not keep an earlier
        // row's listener. position is passed along, but neither handler reads it.
        holder.useButton.setOnClickListener {
            onApiCouponClick(position, coupon)
        }
    }

    override fun getItemCount(): Int {
        // Uses the same flag that onBindViewHolder checks, so the count and the bound positions
        // always come from one list.
        return if (isApiData) {
            apiCoupons.size
        } else {
            localCoupons.size
        }
    }

    // API 优惠券点击
    @SingleClick
    private fun onApiCouponClick(position: Int, coupon: CouponsToBeReceivedApi.CouponInfo) {
        // Coupons that cannot be received at tap time never reach onCouponReceive, even if the
        // listener is set.
        if (coupon.canReceive()) {
            listener?.onCouponReceive(coupon)
        }
    }

    // 本地优惠券点击
    @SingleClick
    private fun onLocalCouponClick(position: Int, coupon: CouponInfo) {
        // Local taps are forwarded with no check, whatever the button text says.
        listener?.onCouponUse(coupon)
    }

    /**
     * Replaces any earlier listener; passing null unregisters it, and later taps are then ignored.
     */
    fun setOnCouponClickListener(listener: OnCouponClickListener?) {
        this.listener = listener
    }

    /**
     * Looks up each child view once per inflated row, so binding only sets values. All six ids
     * must exist in coupon_item; a missing one gives null, and assigning it to these non-null
     * properties throws when the holder is created.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleText: TextView = itemView.findViewById(R.id.tv_coupon_title)
        val descriptionText: TextView = itemView.findViewById(R.id.tv_coupon_description)
        val validPeriodText: TextView = itemView.findViewById(R.id.tv_coupon_valid_period)
        val amountText: TextView = itemView.findViewById(R.id.tv_coupon_amount)
        val useButton: Button = itemView.findViewById(R.id.btn_coupon_use)
        val tvCouponTag: TextView = itemView.findViewById(R.id.tv_coupon_tag)
    }

    // 优惠券数据类
    data class CouponInfo(
        val title: String,
        val description: String,
        val validPeriod: String,
        val amount: Int,
        val buttonText: String
    )
}
