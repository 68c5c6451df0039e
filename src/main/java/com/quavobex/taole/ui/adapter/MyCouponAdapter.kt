/*
 * Feeds a RecyclerView of coupon cards from one of two sources: server coupons given to
 * setApiData, or local MyCouponInfo rows given to setData. Each setter replaces its own list, sets
 * the isApiData flag and redraws everything. That flag then decides which list getItemCount and
 * onBindViewHolder read, so only one source is shown at a time. Both bind paths fill the same
 * my_coupon_item views and choose the background image, text colours and button visibility from
 * the coupon's state. Tapping the use button on a usable coupon logs it and, when the context is a
 * FragmentActivity, starts HomeActivity with NewHomeFragment.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.hjq.shape.view.ShapeTextView
import com.view.text.addTag
import com.view.text.config.TagConfig
import com.view.text.config.Type
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.http.api.coupon.ShowCouponsApi
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.fragment.NewHomeFragment
import com.quavobex.taole.utils.TextFormatUtils

/**
 * 我的优惠券适配器
 */
class MyCouponAdapter(private val context: Context) : RecyclerView.Adapter<MyCouponAdapter.ViewHolder>() {

    /**
     * Server coupons, read only while isApiData is true. setData does not clear this list, so its
     * contents stay here but are ignored while the local list is active.
     */
    private val apiCoupons = mutableListOf<ShowCouponsApi.CouponInfo>()
    /**
     * Local coupons, read only while isApiData is false.
     */
    private val localCoupons = mutableListOf<MyCouponInfo>()
    /**
     * Selects which list backs the adapter. It starts false, so before either setter runs the
     * adapter reads the empty localCoupons and shows zero rows.
     */
    private var isApiData = false

    /**
     * 优惠券状态
     */
    enum class CouponState {
        /**
         * bindLocalCoupon gives each constant its own background image. Only UNUSED shows an
         * enabled use button.
         */
        UNUSED,    // 未使用
        USED,      // 已使用
        EXPIRED    // 失效
    }

    /**
     * 我的优惠券信息
     */
    data class MyCouponInfo(
        val title: String,
        val description: String,
        val validPeriod: String,
        val amount: Int,
        val buttonText: String,
        val state: CouponState
    )

    /**
     * 设置API优惠券数据
     */
    fun setApiData(data: List<ShowCouponsApi.CouponInfo>) {
        /**
         * Clearing before adding makes each call a full replacement, so an empty list gives zero
         * rows. Because the elements are copied into apiCoupons, later adds or removes on the
         * caller's list are not seen.
         */
        apiCoupons.clear()
        apiCoupons.addAll(data)
        isApiData = true
        /**
         * The whole data set may change, including which list is active, so a full refresh is used
         * rather than per-item notifications.
         */
        notifyDataSetChanged()
    }

    /**
     * 设置本地优惠券数据
     */
    fun setData(data: List<MyCouponInfo>) {
        localCoupons.clear()
        localCoupons.addAll(data)
        // Switching to local data hides apiCoupons without clearing it.
        isApiData = false
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches item views itself. The parent is
        // still passed so that the layout params are built for it.
        val view = LayoutInflater.from(context).inflate(R.layout.my_coupon_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position indexes only the active list. It stays in range because getItemCount reports
        // the size of that same list, as long as the flag and the lists change only through the
        // two setters.
        if (isApiData) {
            val coupon = apiCoupons[position]
            bindApiCoupon(holder, coupon, position)
        } else {
            val coupon = localCoupons[position]
            bindLocalCoupon(holder, coupon, position)
        }
    }

    /**
     * 绑定API优惠券数据
     */
    private fun bindApiCoupon(holder: ViewHolder, coupon: ShowCouponsApi.CouponInfo, position: Int) {
        // A null name shows as an empty title.
        holder.titleText.text = coupon.name ?: ""
        holder.descriptionText.text = coupon.detail
        holder.validPeriodText.text = "有效期：${coupon.getValidPeriodText()}"


        // 设置金额
        holder.amountText.text = TextFormatUtils.formatSimplePrice(coupon.amount ?: 0.0)

        holder.useButton.text = coupon.getButtonText()

        // 根据real_state设置样式：0 未使用，1 已使用，2 过期
        val realState = coupon.realState
        // Unused coupons get a visible button that is enabled only when canUse() agrees. Used and
        // expired coupons hide the button with INVISIBLE, which keeps its space in the layout. Any
        // other realState, null included, matches no branch, so the recycled views keep whatever
        // styling they already had.
        when (realState) {
            0 -> {
                // 未使用
                holder.imgCouponBg.setImageResource(R.drawable.coupon_unused_bg_ic)
                holder.titleText.setTextColor(context.getColor(R.color.white))
                holder.descriptionText.setTextColor(context.getColor(R.color.white))
                holder.validPeriodText.setTextColor(context.getColor(R.color.white))
                holder.amountText.setTextColor(context.getColor(R.color.white))
                // Only this branch sets the button's background and text colour; the other two
                // branches hide the button instead.
                holder.useButton.setBackgroundResource(R.drawable.coupon_button_bg)
                holder.useButton.setTextColor(context.getColor(R.color.pink))
                holder.useButton.visibility = android.view.View.VISIBLE
                holder.useButton.isEnabled = coupon.canUse()
            }
            1 -> {
                // 已使用
                holder.imgCouponBg.setImageResource(R.drawable.coupon_used_bg_ic)
                holder.titleText.setTextColor(context.getColor(R.color.white))
                holder.descriptionText.setTextColor(context.getColor(R.color.white))
                holder.validPeriodText.setTextColor(context.getColor(R.color.white))
                holder.amountText.setTextColor(context.getColor(R.color.white))
                holder.useButton.visibility = android.view.View.INVISIBLE
                holder.useButton.isEnabled = false
            }
            2 -> {
                // 过期
                holder.imgCouponBg.setImageResource(R.drawable.coupon_expired_bg_ic)
                holder.titleText.setTextColor(context.getColor(R.color.white))
                holder.descriptionText.setTextColor(context.getColor(R.color.white))
                holder.validPeriodText.setTextColor(context.getColor(R.color.white))
                holder.amountText.setTextColor(context.getColor(R.color.white))
                holder.useButton.visibility = android.view.View.INVISIBLE
                holder.useButton.isEnabled = false
            }
        }

        // 根据coupon.scope设置tv_coupon_tag的状态
        val scope = coupon.coupon?.scope
        // Cleared first so that a recycled holder does not keep the previous coupon's scope label.
        holder.tvCouponTag.text = ""
        // The scope comes from the nested coupon. When that is null, or the scope is outside 1..5,
        // no branch runs and tvCouponTag stays empty.
        when (scope) {
            1 -> {
                holder.tvCouponTag.text = "全场通用"
                // Each scope branch builds the same white-on-red rounded text tag, differing only
                // in its label. It attaches that tag to the title and also puts the label in
                // tvCouponTag. getDimension returns pixels, and the margin and padding values are
                // truncated to Int.
                val tagConfigIcon = TagConfig(Type.TEXT).apply {
                    text = "全场通用"
                    textSize = context.resources.getDimension(com.hjq.base.R.dimen.sp_10).toFloat()
                    radius = context.resources.getDimension(R.dimen.dp_50).toFloat()
                    textColor = Color.parseColor("#FFFFFF")
                    backgroundColor = Color.parseColor("#FF5D46")
                    marginRight = context.resources.getDimension(R.dimen.dp_2).toInt()
                    leftPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                    rightPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                    topPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                    bottomPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                }
                holder.titleText.addTag(tagConfigIcon)
            }
            2 -> {
                holder.tvCouponTag.text = "全部盲盒"
                val tagConfigIcon = TagConfig(Type.TEXT).apply {
                    text = "全部盲盒"
                    textSize = context.resources.getDimension(com.hjq.base.R.dimen.sp_10).toFloat()
                    radius = context.resources.getDimension(R.dimen.dp_50).toFloat()
                    textColor = Color.parseColor("#FFFFFF")
                    backgroundColor = Color.parseColor("#FF5D46")
                    marginRight = context.resources.getDimension(R.dimen.dp_2).toInt()
                    leftPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                    rightPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                    topPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                    bottomPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                }
                holder.titleText.addTag(tagConfigIcon)
            }
            3 -> {
                holder.tvCouponTag.text = "全部商品"
                val tagConfigIcon = TagConfig(Type.TEXT).apply {
                    text = "全部商品"
                    textSize = context.resources.getDimension(com.hjq.base.R.dimen.sp_10).toFloat()
                    radius = context.resources.getDimension(R.dimen.dp_50).toFloat()
                    textColor = Color.parseColor("#FFFFFF")
                    backgroundColor = Color.parseColor("#FF5D46")
                    marginRight = context.resources.getDimension(R.dimen.dp_2).toInt()
                    leftPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                    rightPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                    topPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                    bottomPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                }
                holder.titleText.addTag(tagConfigIcon)
            }
            4 -> {
                holder.tvCouponTag.text = "指定盲盒"
                val tagConfigIcon = TagConfig(Type.TEXT).apply {
                    text = "指定盲盒"
                    textSize = context.resources.getDimension(com.hjq.base.R.dimen.sp_10).toFloat()
                    radius = context.resources.getDimension(R.dimen.dp_50).toFloat()
                    textColor = Color.parseColor("#FFFFFF")
                    backgroundColor = Color.parseColor("#FF5D46")
                    marginRight = context.resources.getDimension(R.dimen.dp_2).toInt()
                    leftPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                    rightPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                    topPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                    bottomPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                }
                holder.titleText.addTag(tagConfigIcon)
            }
            5 -> {
                holder.tvCouponTag.text = "指定商品"
                val tagConfigIcon = TagConfig(Type.TEXT).apply {
                    text = "指定商品"
                    textSize = context.resources.getDimension(com.hjq.base.R.dimen.sp_10).toFloat()
                    radius = context.resources.getDimension(R.dimen.dp_50).toFloat()
                    textColor = Color.parseColor("#FFFFFF")
                    backgroundColor = Color.parseColor("#FF5D46")
                    marginRight = context.resources.getDimension(R.dimen.dp_2).toInt()
                    leftPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                    rightPadding = context.resources.getDimension(R.dimen.dp_4).toInt()
                    topPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                    bottomPadding = context.resources.getDimension(R.dimen.dp_2).toInt()
                }
                holder.titleText.addTag(tagConfigIcon)
            }
        }

        // 设置按钮点击事件
        holder.useButton.setOnClickListener {
            if (coupon.canUse()) {
                onApiCouponUseClick(position, coupon)
            }
        }
    }

    /**
     * 绑定本地优惠券数据
     */
    private fun bindLocalCoupon(holder: ViewHolder, coupon: MyCouponInfo, position: Int) {
        holder.titleText.text = coupon.title
        holder.descriptionText.text = coupon.description
        holder.validPeriodText.text = "有效期：${coupon.validPeriod}"
        // Unlike the API path, the local amount is shown as a plain integer with no price
        // formatting, so 20 appears as "20".
        holder.amountText.text = coupon.amount.toString()
        holder.useButton.text = coupon.buttonText

        // 根据状态设置不同的背景和样式
        when (coupon.state) {
            CouponState.UNUSED -> {
                holder.imgCouponBg.setImageResource(R.drawable.coupon_unused_bg_ic)
                holder.titleText.setTextColor(context.getColor(R.color.white))
                holder.descriptionText.setTextColor(context.getColor(R.color.white))
                holder.validPeriodText.setTextColor(context.getColor(R.color.white))
                holder.amountText.setTextColor(context.getColor(R.color.white))
                holder.useButton.setBackgroundResource(R.drawable.coupon_button_bg)
                holder.useButton.setTextColor(context.getColor(R.color.pink))
                holder.useButton.visibility = android.view.View.VISIBLE
                holder.useButton.isEnabled = true
            }
            CouponState.USED -> {
                holder.imgCouponBg.setImageResource(R.drawable.coupon_used_bg_ic)
                holder.titleText.setTextColor(context.getColor(R.color.white))
                holder.descriptionText.setTextColor(context.getColor(R.color.white))
                holder.validPeriodText.setTextColor(context.getColor(R.color.white))
                holder.amountText.setTextColor(context.getColor(R.color.white))
                holder.useButton.visibility = android.view.View.INVISIBLE
                holder.useButton.isEnabled = false
            }
            CouponState.EXPIRED -> {
                holder.imgCouponBg.setImageResource(R.drawable.coupon_expired_bg_ic)
                holder.titleText.setTextColor(context.getColor(R.color.white))
                holder.descriptionText.setTextColor(context.getColor(R.color.white))
                holder.validPeriodText.setTextColor(context.getColor(R.color.white))
                holder.amountText.setTextColor(context.getColor(R.color.white))
                holder.useButton.visibility = android.view.View.INVISIBLE
                holder.useButton.isEnabled = false
            }
        }

        // 设置按钮点击事件
        holder.useButton.setOnClickListener {
            // Only UNUSED coupons reach the handler, which matches the enabled state set above.
            if (coupon.state == CouponState.UNUSED) {
                onLocalCouponUseClick(position, coupon)
            }
        }
    }

    /**
     * The row count follows the same flag as onBindViewHolder, so each position passed to a bind
     * indexes the active list.
     */
    override fun getItemCount(): Int = if (isApiData) apiCoupons.size else localCoupons.size

    /**
     * API优惠券使用点击事件
     */
    @SingleClick
    private fun onApiCouponUseClick(position: Int, coupon: ShowCouponsApi.CouponInfo) {
        Log.d("MyCouponAdapter", "点击使用优惠券: ${coupon.name}")

        // Navigation runs only when the adapter was built with a FragmentActivity context; with
        // any other Context the click only logs.
        if (context is FragmentActivity) {
            HomeActivity.start(
                context,
                NewHomeFragment::class.java
            )
        }
    }

    /**
     * 本地优惠券使用点击事件
     */
    @SingleClick
    private fun onLocalCouponUseClick(position: Int, coupon: MyCouponInfo) {
        // Like the API handler, this logs the coupon and then opens the same HomeActivity
        // destination under the same FragmentActivity check.
        Log.d("MyCouponAdapter", "点击使用本地优惠券: ${coupon.title}")

        if (context is FragmentActivity) {
            HomeActivity.start(
                context,
                NewHomeFragment::class.java
            )
        }
    }

    /**
     * ViewHolder
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each view is looked up once per holder and reused on every bind. That is why both bind
         * paths must set, on every call, each text, colour and visibility they use.
         */
        val titleText: TextView = itemView.findViewById(R.id.tv_coupon_title)
        val descriptionText: TextView = itemView.findViewById(R.id.tv_coupon_description)
        val validPeriodText: TextView = itemView.findViewById(R.id.tv_coupon_valid_period)
        val amountText: TextView = itemView.findViewById(R.id.tv_coupon_amount)
        val useButton: ShapeTextView = itemView.findViewById(R.id.btn_coupon_use)
        val tvCouponTag: TextView = itemView.findViewById(R.id.tv_coupon_tag)
        val imgCouponBg: ImageView = itemView.findViewById(R.id.img_coupon_bg)
    }
}
