/*
 * Binds WinRecordBean entries into rows of a win-record list: a masked user name, a circular
 * avatar, the product name, the win time, a rounded product image, a rarity badge and a card
 * background. ViewHolder looks up its views lazily on first use. onBindView reads the bean at the
 * bound position and loads images through Glide, falling back to local drawables when a URL is
 * null or empty. A rarity containing "last" or "global", ignoring case, gets the highlighted
 * styling, and any other rarity gets the default one. A row tap logs the record and forwards the
 * position and bean to the listener, if one is set.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.hjq.shape.drawable.ShapeGradientOrientation
import com.hjq.shape.layout.ShapeLinearLayout
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.bean.WinRecordBean
import com.quavobex.taole.ext.maskSensitiveInfo
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.utils.TextFormatUtils

class PPTWinRecordDialogAdapter(context: Context) : AppAdapter<WinRecordBean>(context) {

    /**
     * Clicks reach no one until a listener is set, and passing null detaches it again.
     */
    private var onRecordClickListener: OnRecordClickListener? = null

    /**
     * Receives the position captured at bind time together with the bean shown in that row.
     */
    interface OnRecordClickListener {
        fun onRecordItemClick(position: Int, record: WinRecordBean)
    }

    fun setOnRecordClickListener(listener: OnRecordClickListener?) {
        this.onRecordClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        // There is a single row type, so every row inflates item_ppt_win_record whatever viewType
        // is.
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_ppt_win_record) {
        /**
         * Each lazy lookup runs once per holder on its first bind and is reused after recycling;
         * the safe calls below skip any of these ids that resolve to null.
         */
        private val sllPPtWinRecordItem by lazy { findViewById<ShapeLinearLayout>(R.id.sll_ppt_win_record_item) }
        private val ivUserAvatar by lazy { findViewById<ImageView>(R.id.iv_user_avatar) }
        private val tvUserName by lazy { findViewById<TextView>(R.id.tv_user_name) }
        private val tvProductInfo by lazy { findViewById<TextView>(R.id.tv_product_info) }
        private val tvWinTime by lazy { findViewById<TextView>(R.id.tv_win_time) }
        private val ivProductImage by lazy { findViewById<ImageView>(R.id.iv_product_image) }
        private val llDrawnMark by lazy { findViewById<ShapeLinearLayout>(R.id.ll_drawn_mark) }
        private val tvDrawnRarity by lazy { findViewById<TextView>(R.id.tv_drawn_rarity) }
         override fun onBindView(position: Int) {
            val item = getItem(position)
            //设置文本
            tvUserName?.text = item.userName.maskSensitiveInfo()
            ivUserAvatar?.let { avatarView ->
                if (!item.userAvatar.isNullOrEmpty()){
                    // Center-crop runs before circle-crop, so non-square avatars fill the circle
                    // instead of being letterboxed.
                    GlideApp.with(context)
                        .load(item.userAvatar)
                        .transform(MultiTransformation(CenterCrop(), CircleCrop()))
                        .into(avatarView)
                }else{
                    // Clearing cancels any pending load left from a previous row on this recycled
                    // holder, so a late image cannot overwrite the default icon.
                    GlideApp.with(context).clear(avatarView)
                    avatarView.setImageResource(R.drawable.item_win_record_def_ic)
                }
            }
            tvProductInfo?.text = item.productName
            tvWinTime?.text = item.winTime
            ivProductImage?.let { productView ->
                if (!item.productImage.isNullOrEmpty()){
                    //商品圆角
                    Glide.with(context)
                        .load(item.productImage)
                        .transform(MultiTransformation(RoundedCorners(context.resources.getDimension(R.dimen.dp_4).toInt())))
                        .into(productView)
                }else{
                    // Same reason as the avatar: a stale request must not replace the placeholder.
                    Glide.with(context).clear(productView)
                    productView.setImageResource(R.drawable.common_ic_placeholder)
                }
            }
            // 处理稀有度标识
            if (!item.rarity.isNullOrEmpty()) {
                // The two badge views are shown and hidden together, because a recycled holder may
                // still carry an earlier row's visibility.
                llDrawnMark?.visibility = View.VISIBLE
                tvDrawnRarity?.visibility = View.VISIBLE

                // 映射稀有度等级和文本
                tvDrawnRarity?.text = when {
                    // The checks run in order. "LAST_ONE" gives "Last", "Global" gives "全局" and
                    // "sr" gives "SR", while a value containing both words is labelled Last.
                    item.rarity.lowercase().contains("last") -> TextFormatUtils.formatSimplePrize("Last")
                    item.rarity.lowercase().contains("global") -> TextFormatUtils.formatSimplePrize("全局")
                    else -> TextFormatUtils.formatSimplePrize(item.rarity.uppercase())
                }
                //根据稀有度设置不同的样式
                if (item.rarity.lowercase().contains("last")) {
                    // The last and global rarities share orange text with a black stroke, and
                    // every other rarity uses blue text.
                    applyTextStrokeYellowEffect(
                        tvDrawnRarity,
                        ContextCompat.getColor(context, R.color.common_color_F84E00),
                        ContextCompat.getColor(context, R.color.black),
                    )
                } else if (item.rarity.lowercase().contains("global")) {
                    applyTextStrokeYellowEffect(
                        tvDrawnRarity,
                        ContextCompat.getColor(context, R.color.common_color_F84E00),
                        ContextCompat.getColor(context, R.color.black),
                    )
                } else {
                    applyTextStrokeYellowEffect(
                        tvDrawnRarity,
                        ContextCompat.getColor(context, R.color.common_color_6FD8FF),
                        ContextCompat.getColor(context, R.color.black),
                    )
                }
            } else {
                llDrawnMark?.visibility = View.GONE
                tvDrawnRarity?.visibility = View.GONE
            }
            // Both branches rebuild the whole background on every bind, so no style leaks across
            // recycled rows. Both use stroke size 10 and radius 16; the highlighted card adds a
            // start-to-end gradient, and the default card has a white fill with a yellow stroke.
            sllPPtWinRecordItem?.let {
                //根据稀有度设置不同的样式
                if (item.rarity.lowercase().contains("global") || item.rarity.lowercase().contains("last")){
                    it.getShapeDrawableBuilder().
                        setStrokeSize(10).
                        setStrokeColor(ContextCompat.getColor(context, R.color.common_text_color)).
                        setSolidGradientOrientation(ShapeGradientOrientation.START_TO_END).
                        setSolidGradientColors(ContextCompat.getColor(context, R.color.common_color_FF9A8E),
                            ContextCompat.getColor(context, R.color.common_color_FF301A)).
                        setRadius(16f).
                        intoBackground()
                } else {
                    it.getShapeDrawableBuilder().
                        setStrokeSize(10).
                        setStrokeColor(ContextCompat.getColor(context, R.color.common_color_FFC800)).
                        setSolidColor(ContextCompat.getColor(context, R.color.white)).
                        setRadius(16f).
                        intoBackground()
                }
            }
            // The listener is replaced on every bind and captures this bind's position and item.
            // If the data shifts without a rebind, a click reports those older values.
            itemView.setOnClickListener {
                Log.d("WinRecordDialogAdapter", "点击获奖记录条目: position=$position, userName=${item.userName}")
                onRecordClickListener?.onRecordItemClick(position, item)
            }
        }
        // 创建渐变背景
        private fun createGradientDrawable(
            startColor: String,
            endColor: String,
            cornerRadius: Float
        ): GradientDrawable {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, and
            // the gradient runs from top to bottom.
            return GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.parseColor(startColor), Color.parseColor(endColor))
            ).apply {
                this.cornerRadius = cornerRadius
            }
        }
        // 应用字体颜色和描边效果
        private fun applyTextStrokeYellowEffect(textView: TextView?,textColor: Int,strokeColor: Int) {
            // Only ShapeTextView exposes the color builder, so a plain TextView or null is left
            // untouched. The stroke width is the dp_4 dimension converted to pixels and truncated
            // to an int.
            if (textView is ShapeTextView) {
                textView.getTextColorBuilder()
                    .setTextColor(textColor) // 设置字体颜色
                    .setTextStrokeColor(strokeColor) // 设置描边颜色
                    .setTextStrokeSize(context.resources.getDimension(R.dimen.dp_4).toInt()) // 设置描边宽度
                    .intoTextColor()
                Log.d("ddddd", "重新应用文本描边效果")
            }
        }
    }
}
