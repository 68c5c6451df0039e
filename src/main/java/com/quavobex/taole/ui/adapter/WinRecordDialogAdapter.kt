/*
 * Fills each row of a winning-record list from a WinRecordBean: masked user name, circular avatar,
 * product name and time, rounded product image, a tilted rarity stamp, and a card background
 * chosen by rarity. onCreateViewHolder makes a ViewHolder for item_win_record, and its onBindView
 * reads the item at the position and rewrites every view on each bind, so recycled rows keep no
 * stale content. View lookups are lazy and nullable, so a view absent from the layout is skipped.
 * One click listener lives on the adapter and is read only when a row is tapped, so it can be set
 * before or after binding.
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
import com.hjq.shape.layout.ShapeFrameLayout
import com.hjq.shape.layout.ShapeLinearLayout
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.bean.WinRecordBean
import com.quavobex.taole.ext.applyTextStrokeYellowEffect
import com.quavobex.taole.ext.maskSensitiveInfo
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.utils.TextFormatUtils

import java.util.Locale

class WinRecordDialogAdapter(context: Context) : AppAdapter<WinRecordBean>(context) {

    /**
     * Each call returns a fresh holder; parent and viewType are not used, so every row shares one
     * layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppAdapter<WinRecordBean>.AppViewHolder(R.layout.item_win_record) {

        /**
         * Each view is found once, on first access in onBindView, and cached for the holder's
         * life; the nullable type routes every use through ?. so a missing id just skips that
         * step.
         */
        private val sllPPtWinRecordItem: ShapeFrameLayout? by lazy { findViewById(R.id.sll_ppt_win_record_item) }
        private val ivUserAvatar: ImageView? by lazy { findViewById(R.id.iv_user_avatar) }
        private val tvUserName: TextView? by lazy { findViewById(R.id.tv_user_name) }
        private val tvProductInfo: TextView? by lazy { findViewById(R.id.tv_product_info) }
        private val tvWinTime: TextView? by lazy { findViewById(R.id.tv_win_time) }
        private val ivProductImage: ImageView? by lazy { findViewById(R.id.iv_product_image) }
        private val llDrawnMark: ShapeLinearLayout? by lazy { findViewById(R.id.ll_drawn_mark) }
        private val tvDrawnRarity: TextView? by lazy { findViewById(R.id.tv_drawn_rarity) }


        /**
         * 创建上下双色渐变的圆角 Drawable
         *
         * @param startColor 渐变起始颜色（如 "#FF7F00"）
         * @param endColor 渐变结束颜色（如 "#FF4500"）
         * @param cornerRadius 圆角
         */
        private fun createGradientDrawable(startColor: String, endColor: String, cornerRadius: Float): GradientDrawable {
            // Colors go through Color.parseColor, so a string without the leading '#', such as
            // FF7F00, throws IllegalArgumentException; the colors run top to bottom and the one
            // radius applies to all four corners.
            return GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    Color.parseColor(startColor),
                    Color.parseColor(endColor)
                )
            ).apply {
                this.cornerRadius = cornerRadius
            }
        }

        override fun onBindView(position: Int) {
            val item = getItem(position)

            // Only the result of maskSensitiveInfo is displayed, not userName itself.
            tvUserName?.text = item.userName.maskSensitiveInfo();

            // Both branches run on every bind, so a recycled row that showed an avatar is reset
            // when the new item's userAvatar is null or empty.
            ivUserAvatar?.apply {
                // 使用Glide加载头像，圆形样式

                if (item.userAvatar.isNullOrEmpty()) {
                    // Clearing first cancels any load still pending for this recycled ImageView,
                    // so an avatar requested for an earlier row cannot later replace the default
                    // icon.
                    GlideApp.with(this@WinRecordDialogAdapter.context).clear(this)
                    setImageResource(R.drawable.item_win_record_def_ic)
                } else
                    GlideApp.with(this@WinRecordDialogAdapter.context)
                        .load(item.userAvatar)
                        .transform(
                            MultiTransformation(
                                CenterCrop(),
                                CircleCrop()

                            )
                        )
                        .into(this)
            }
            // 奖品信息
            tvProductInfo?.apply {
                text = item.productName
            }

            // 获奖时间
            tvWinTime?.apply {
                text = item.winTime
            }

            // 产品图片
            ivProductImage?.apply {
                // 使用Glide加载产品图片，圆角矩形样式
                if (item.productImage.isNullOrEmpty()) {
                    // Same reset as the avatar: cancel any pending load before showing
                    // common_ic_placeholder.
                    Glide.with(this@WinRecordDialogAdapter.context).clear(this)
                    setImageResource(R.drawable.common_ic_placeholder)
                } else {
                    // The radius is the dp_4 dimension in pixels truncated to Int, e.g. 10.5 px
                    // becomes 10.
                    Glide.with(this@WinRecordDialogAdapter.context)
                        .load(item.productImage)
                        .transform(
                            MultiTransformation(
                                RoundedCorners(this@WinRecordDialogAdapter.context.resources.getDimension(R.dimen.dp_4).toInt())
                            )
                        )
                        .into(this)
                }
            }

            // rarity drives both the stamp label and the card background below; a null or empty
            // value hides both stamp views.
            val value = item.rarity
            Log.d("ddddd", "转换API数据: $value" )
            // 设置稀有度(绘制印)
            if (value.isNullOrEmpty()) {
                // 隐藏描边区域
                llDrawnMark?.visibility = View.GONE
                tvDrawnRarity?.visibility = View.GONE
            } else {
                // Visibility is set in both branches because holders are recycled: a row that hid
                // the stamp must show it again for an item with a rarity.
                llDrawnMark?.visibility = View.VISIBLE
                tvDrawnRarity?.visibility = View.VISIBLE
                // Matching is case-insensitive: "Global_Bonus" and "global_bonus" take the same
                // branch.
                val processedValue = value.lowercase()
                // Rotation is applied on every visible bind, tilting the label 5 degrees
                // counter-clockwise.
                tvDrawnRarity?.rotation = -5f

                // 根据不同的白嫖档位设置不同的显示样式
                when {
                    // Branch order matters because these are substring tests and the first match
                    // wins: "global_bonus" also contains "global", and "last_global" contains
                    // both, so bonus is tested before last, and last before global.
                    processedValue.lowercase().contains("bonus") -> {
                        // 白嫖福
                        if (processedValue.lowercase().contains("global_bonus"))
                            // "global_bonus" shows 福桃; any other value containing "bonus" shows
                            // 福福桃. Both bonus labels are set as plain text, without
                            // formatSimplePrize.
                            tvDrawnRarity?.text = "福桃"
                        else
                            tvDrawnRarity?.text = "福福桃"

                        tvDrawnRarity?.applyTextStrokeYellowEffect(
                            ContextCompat.getColor(context, R.color.common_color_FFAACC),
                            ContextCompat.getColor(context, R.color.black)
                        )



                    }
                    // Any value containing "last" but not "bonus" shows the fixed text Last
                    // through formatSimplePrize, with the F84E00 color shared with the global
                    // branch.
                    processedValue.lowercase().contains("last") -> {
                        tvDrawnRarity?.text = TextFormatUtils.formatSimplePrize(
                            "Last"
                        )
                        tvDrawnRarity?.applyTextStrokeYellowEffect(
                            ContextCompat.getColor(context, R.color.common_color_F84E00),
                            ContextCompat.getColor(context, R.color.black)
                        )

                    }
                    // Reached only when the value contains "global" but neither "bonus" nor
                    // "last".
                    processedValue.lowercase().contains("global") -> {
                        // 全局
                        tvDrawnRarity?.text = TextFormatUtils.formatSimplePrize(
                             "全局"
                        )
                        tvDrawnRarity?.applyTextStrokeYellowEffect(
                            ContextCompat.getColor(context, R.color.common_color_F84E00),
                            ContextCompat.getColor(context, R.color.black)
                        )

                    }


                    else -> {
                        // 默认样式
                        tvDrawnRarity?.apply {
                            // Any other rarity is upper-cased before formatting, e.g. "ssr"
                            // becomes "SSR", with the FFC800 color.
                            text =
                                TextFormatUtils.formatSimplePrize(
                                    processedValue.uppercase()
                                )
                        }
                        tvDrawnRarity?.applyTextStrokeYellowEffect(
                            ContextCompat.getColor(context, R.color.common_color_FFC800),
                            ContextCompat.getColor(context, R.color.black)
                        )
                    }

                }
            }



            // 重要用户抽奖背景框
            sllPPtWinRecordItem?.let { itemBackground ->
                if (item.rarity.lowercase().contains("global") || item.rarity.lowercase().contains("last")
                ) {
                    // Highlighted card: any rarity containing "global" or "last", including
                    // "global_bonus", gets stroke size 10 in common_text_color over a
                    // left-to-right FF9A8E to FF301A gradient with radius 16.
                    itemBackground.shapeDrawableBuilder
                        .setStrokeSize(10)
                        .setStrokeColor(
                            ContextCompat.getColor(
                                context, R.color.common_text_color
                            )
                        )
                        .setSolidGradientOrientation(ShapeGradientOrientation.START_TO_END) // 从左到右
                        .setSolidGradientColors(
                            ContextCompat.getColor(context, R.color.common_color_FF9A8E),
                            ContextCompat.getColor(context, R.color.common_color_FF301A)
                        ).setRadius(16.0f)
                        .intoBackground()
                } else {
                    // Default card: stroke size 10 in FFC800 on solid white, rebuilt each bind so
                    // a recycled highlighted row reverts.
                    itemBackground.shapeDrawableBuilder
                        .setStrokeSize(10)
                        .setStrokeColor(
                            ContextCompat.getColor(
                                context, R.color.common_color_FFC800
                            )
                        )
                        .setSolidColor(ContextCompat.getColor(context, R.color.white))
                        .setRadius(16.0f)
                        .intoBackground()
                }
                val rarity=item.rarity.lowercase()
                Log.d("ddddd","1234"+rarity)
            }

            // The listener is replaced on every bind, so a recycled row reports the position and
            // item from its latest bind; the adapter's field is read at tap time, so a tap does
            // nothing while it is null.
            itemView.setOnClickListener {
                Log.d("WinRecordDialogAdapter", "点击获奖记录条目: position=$position, userName=${item.userName}")
                onRecordClickListener?.onRecordItemClick(position, item)
            }
        }
    }

    /**
     * 记录项点击监听器
     */
    interface OnRecordClickListener {
        /**
         * Receives the position and bean captured at that row's most recent bind.
         */
        fun onRecordItemClick(position: Int, record: WinRecordBean)
    }

    /**
     * 点击监听器
     */
    private var onRecordClickListener: OnRecordClickListener? = null

    /**
     * 设置记录项点击监听器
     */
    fun setOnRecordClickListener(listener: OnRecordClickListener?) {
        // Passing null removes the listener; existing rows see the change on their next tap
        // without rebinding.
        onRecordClickListener = listener
    }
}
