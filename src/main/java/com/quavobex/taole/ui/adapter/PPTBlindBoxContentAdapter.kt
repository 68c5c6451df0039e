/*
 * Binds blind-box content cells from the items AppAdapter holds, where each item is expected to be
 * a ShowBlindBoxApi.CombinationItem. For each such item, the cell shows a presale icon when the
 * commodity state is 1. It also shows a rarity badge with stroked text and picks a background from
 * the rarity, then loads the first SKU image through Glide. A click reports the position and item
 * to an optional listener. setBoxData records a box index and list and forces a full rebind of all
 * cells.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.hjq.shape.layout.ShapeLinearLayout
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.http.api.box.ShowBlindBoxApi
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.utils.TextFormatUtils

/**
 * 展示盲盒适配器
 */

class PPTBlindBoxContentAdapter(context: Context  ) : AppAdapter<Any?>(context) {

    companion object {
        private const val TAG = "BlindBoxContentAdapter"
    }

    private var currentBoxIndex: Int = 0
    private var singleBlindBoxList: List<ShowBlindBoxApi.SingleBlindBox>? = null
    // 点击监听器
    private var onItemClickListener: OnItemClickListener? = null

    /**
     * Callback for a tapped cell, given the bound adapter position and the CombinationItem shown
     * there.
     */
    interface OnItemClickListener {
        fun onNewApiItemClick(position: Int, item: ShowBlindBoxApi.CombinationItem)
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    // 设置新接口数据
    fun setBoxData(boxIndex: Int, blindBoxList: List<ShowBlindBoxApi.SingleBlindBox>?) {
        currentBoxIndex = boxIndex
        singleBlindBoxList = blindBoxList
        Log.d(TAG, "设置箱子数据: currentBoxIndex=$boxIndex, singleBlindBoxList size=${blindBoxList?.size}")
        // A full refresh rebinds every visible cell through onBindView.
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder()
    }

    /**
     * The layout id is passed to AppViewHolder for inflation. Views are found lazily and typed
     * nullable, so a view missing from the layout is skipped by the ?. calls below.
     */
    inner class ViewHolder : AppAdapter<Any?>.AppViewHolder(R.layout.ppt_blind_box_content_item) {

        private val llBoxDetailSpecialItem: ShapeLinearLayout?  by lazy {   findViewById(R.id.ll_box_detail_special_item) }
        private val ivContentImage: ImageView? by lazy { findViewById(R.id.iv_content_image) }
        private val llDrawnMark: ShapeLinearLayout? by lazy { findViewById(R.id.ll_drawn_mark) }
        private val tvDrawnRarity: TextView? by lazy { findViewById(R.id.tv_drawn_rarity) }
        private val llSoldOutMask: ShapeLinearLayout? by lazy { findViewById(R.id.ll_box_sold_out) }
        private val ivBlindBoxContentItemPresaleIc: ImageView? by lazy { findViewById(R.id.iv_blind_box_content_item_presale_ic) }

        override fun onBindView(position: Int) {
            val item = getItem(position)

            // Null items or items of any other type are only logged. The holder's views are left
            // as they were, so a recycled cell keeps showing its previous item.
            when (item) {
                is ShowBlindBoxApi.CombinationItem -> {
                    // 新数据结构
                    bindNewApiData(position, item)
                }
                else -> {
                    // 未知类型，只记录日志
                    Log.e(TAG, "未知的数据类型: ${item?.javaClass?.simpleName}")
                }
            }
        }

        /**
         * Fills one cell in a fixed order: presale icon from commodity.state (1 shows it; any
         * other value or a null commodity hides it), then rarity badge, background, image and
         * click handler.
         */
        private fun bindNewApiData(position: Int, item: ShowBlindBoxApi.CombinationItem) {
            // 使用新接口 CombinationItem
            // 设置预售状态
            if (item.commodity?.state == 1) { // 预售中
                ivBlindBoxContentItemPresaleIc?.visibility = View.VISIBLE
            } else {
                ivBlindBoxContentItemPresaleIc?.visibility = View.GONE
            }

            // 处理抽中标记 / 稀有度角标
            val rarity = item.rarity
            // A null or empty rarity hides both the mark container and its text.
            if (!rarity.isNullOrEmpty()) {
                llDrawnMark?.visibility = View.VISIBLE
                tvDrawnRarity?.visibility = View.VISIBLE

                // Matching is case-insensitive and checks "last" before "global". A rarity such as
                // "global_last" therefore shows "Last", while "GlobalPrize" shows the global
                // label. Both use the F84E00 color.
                when {
                    rarity.lowercase().contains("last") -> {
                        tvDrawnRarity?.text = TextFormatUtils.formatSimplePrize("Last")
                        applyTextStrokeYellowEffect(
                            tvDrawnRarity,
                            ContextCompat.getColor(context, R.color.common_color_F84E00),
                            ContextCompat.getColor(context, R.color.black)
                        )
                    }
                    rarity.lowercase().contains("global") -> {
                        tvDrawnRarity?.text = TextFormatUtils.formatSimplePrize("全局")
                        applyTextStrokeYellowEffect(
                            tvDrawnRarity,
                            ContextCompat.getColor(context, R.color.common_color_F84E00),
                            ContextCompat.getColor(context, R.color.black)
                        )
                    }
                    else -> {

                        // Any other rarity is shown in upper case with the 6FD8FF text color. For
                        // example, "sr" becomes "SR".
                        tvDrawnRarity?.text = TextFormatUtils.formatSimplePrize(rarity.uppercase())
                        applyTextStrokeYellowEffect(
                            tvDrawnRarity,
                            ContextCompat.getColor(context, R.color.common_color_6FD8FF),
                            ContextCompat.getColor(context, R.color.black)
                        )
                    }
                }
            } else {
                llDrawnMark?.visibility = View.GONE
                tvDrawnRarity?.visibility = View.GONE
            }

            // 设置背景
            setupItemBackground(rarity)

            // 设置内容图片
            val imageUrl = item.sku?.imgPath?.firstOrNull()
            // Only the first path in sku.imgPath is used. When it is null or empty, the pending
            // Glide request on the view is cleared so an earlier load for a recycled cell cannot
            // land after the placeholder is set.
            if (!imageUrl.isNullOrEmpty()) {
                GlideApp.with(context)
                    .load(imageUrl)
                    .into(ivContentImage!!)
            } else {
                ivContentImage?.let { GlideApp.with(context).clear(it) }
                ivContentImage?.setImageResource(R.drawable.image_loading_ic)
            }

            // 设置整个item的点击事件
            itemView.setOnClickListener {
                // Captures the position and item of this bind. The listener is read when the click
                // happens, so a listener set after binding still receives it.
                onItemClickListener?.onNewApiItemClick(position, item)
            }
        }



        /**
         * Rarities containing "global" or "last" in any case get the global background. Every
         * other value, including null and the empty string, gets the other background. Nothing
         * happens if the layout view is absent.
         */
        private fun setupItemBackground(rarity: String?) {
            // 根据稀有度设置背景色
            llBoxDetailSpecialItem?.let { background ->

                if (rarity != null) {
                    val rarityLower = rarity.lowercase()
                    when {
                        rarityLower.contains("global") || rarityLower.contains("last") -> {
                            background.setBackgroundResource(R.drawable.ppt_blind_box_content_item_global_bg_ic)
                        }
                        else -> {
                            background.setBackgroundResource(R.drawable.ppt_blind_box_content_item_other_bg_ic)
                        }
                    }
                } else {
                    background.setBackgroundResource(R.drawable.ppt_blind_box_content_item_other_bg_ic)
                }
            }
        }



        /**
         * Has an effect only when the view is a ShapeTextView. Otherwise the text keeps the color
         * it already had. The stroke width is the dp_4 dimension in pixels, truncated to an Int.
         */
        private fun applyTextStrokeYellowEffect(
            textView: TextView?,
            textColor: Int,
            strokeColor: Int) {
            // 使用 ShapeTextView 实现描边效果
            if (textView is ShapeTextView) {
                textView.getTextColorBuilder()
                    .setTextColor(textColor)
                    .setTextStrokeColor(strokeColor)  // 描边颜色
                    .setTextStrokeSize(context.resources.getDimension(R.dimen.dp_4).toInt())    // 描边宽度
                    .intoTextColor()
                Log.d("ddddd", "重新应用文本描边效果")
            }
        }
    }
}
