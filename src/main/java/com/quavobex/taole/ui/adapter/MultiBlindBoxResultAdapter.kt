/*
 * Binds blind box result entries into list rows: for each position the holder sets a container
 * background, loads the product image, sets the name, and shows or hides a tilted rarity label.
 * Both the background and the label are chosen from the same lowercased prize_name substrings
 * (bonus, last, global), so changing one set of keywords without the other makes them disagree.
 * Views are looked up lazily once per holder and reused across rebinds, so each bind rewrites
 * visibility, text and image state in both of its branches.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.hjq.shape.layout.ShapeLinearLayout
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.bean.BlindBoxResultBean
import com.quavobex.taole.ext.applyTextStrokeYellowEffect
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.utils.TextFormatUtils
import java.util.Locale

/**
 *    desc   : 盲盒结果适配器
 */
class MultiBlindBoxResultAdapter(context: Context) : AppAdapter<BlindBoxResultBean>(context) {

    companion object {
        private const val TAG = "MultiBlindBoxResultAdapter"
    }

    /**
     * Every position uses the same row layout, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_multi_blind_box_result) {

        /**
         * Each lookup runs on first access and is cached for the holder's lifetime; a null result
         * turns the matching updates below into no-ops.
         */
        private val llBlindBoxOneResult: ImageView? by lazy { findViewById(R.id.img_blind_box_one_result) }
        private val imgBoxImgPath: ImageView? by lazy { findViewById(R.id.img_box_img_path) }
        private val tvBoxName: TextView? by lazy { findViewById(R.id.tv_box_name) }
        private val tvDrawnRarity: TextView? by lazy { findViewById(R.id.tv_drawn_rarity) }
        private val llDrawnMark: ShapeLinearLayout? by lazy { findViewById(R.id.ll_drawn_mark) }

        override fun onBindView(position: Int) {
            // prize_name drives both the background and the label; a null value becomes an empty
            // level, which hides the mark and the label.
            val item = getItem(position)

            // 设置容器背景
            setContainerBackground(item.prize_name)

            // 加载商品图片
            loadProductImage(item.productImage)

            // 设置商品名称
            tvBoxName?.text = item.productName

            // 设置奖项
            val prizeLevel = item.prize_name?.lowercase(Locale.ROOT) ?: ""
            Log.d(TAG, "适配器奖项类型：$prizeLevel")

            // 判断是否有奖项
            if (prizeLevel.isNotEmpty()) {
                llDrawnMark?.visibility = View.VISIBLE
                tvDrawnRarity?.visibility = View.VISIBLE

                prizeLevel.lowercase(Locale.ROOT).also {
                    // Rotation is reapplied on every bind because the label view is shared by
                    // whichever item is bound next.
                    tvDrawnRarity?.rotation = -5f
                    // Branch order matters because the keys overlap: "global_bonus" contains both
                    // "bonus" and "global" and is caught by the first branch, and a value
                    // containing both "last" and "global" gets the Last label.
                    when {
                        it.lowercase(Locale.ROOT).contains("bonus") -> {
                            // Example: "GLOBAL_BONUS" lowercases to "global_bonus", enters the
                            // bonus branch and passes this check; any other bonus value, such as
                            // "bonus", gets the other text.
                            if (it.lowercase(Locale.ROOT).contains("global_bonus")) {
                                tvDrawnRarity?.text = "福桃"
                            } else {
                                tvDrawnRarity?.text = "福福桃"
                            }
                            tvDrawnRarity?.applyTextStrokeYellowEffect(
                                ContextCompat.getColor(context, R.color.common_color_FFAACC),
                                ContextCompat.getColor(context, R.color.black)
                            )
                        }
                        it.lowercase(Locale.ROOT).contains("last") -> {
                            tvDrawnRarity?.text = TextFormatUtils.formatSimplePrize("Last")
                            tvDrawnRarity?.applyTextStrokeYellowEffect(
                                ContextCompat.getColor(context, R.color.common_color_F84E00),
                                ContextCompat.getColor(context, R.color.black)
                            )
                        }
                        it.lowercase(Locale.ROOT).contains("global") -> {
                            tvDrawnRarity?.text = TextFormatUtils.formatSimplePrize("全局")
                            tvDrawnRarity?.applyTextStrokeYellowEffect(
                                ContextCompat.getColor(context, R.color.common_color_F84E00),
                                ContextCompat.getColor(context, R.color.black)
                            )
                        }
                        else -> {
                            // Any other level is passed uppercased, so "a" becomes "A" before
                            // formatting.
                            tvDrawnRarity?.text = TextFormatUtils.formatSimplePrize(it.uppercase(Locale.ROOT))
                            tvDrawnRarity?.applyTextStrokeYellowEffect(
                                ContextCompat.getColor(context, R.color.common_color_FFC800),
                                ContextCompat.getColor(context, R.color.black)
                            )
                        }
                    }
                }
            } else {
                llDrawnMark?.visibility = View.GONE
                tvDrawnRarity?.visibility = View.GONE
            }
        }

        /** 加载商品图片 */
        private fun loadProductImage(imageUrl: String) {
            // An empty URL or a missing view falls through to the placeholder branch.
            if (imageUrl.isNotEmpty() && imgBoxImgPath != null) {
                GlideApp.with(context).load(imageUrl)
                    .transform(MultiTransformation(RoundedCorners(10)))
                    .into(imgBoxImgPath!!)
            } else {
                // Clearing cancels any pending Glide request on this recycled view, so an older
                // image cannot replace the placeholder after it is set.
                imgBoxImgPath?.let { GlideApp.with(context).clear(it) }
                imgBoxImgPath?.setImageResource(R.drawable.image_loading_ic)
            }
        }

        /** 设置容器背景（根据奖项等级） */
        private fun setContainerBackground(prizeLevel: String?) {
            // Uses the same keywords as the label branches in onBindView; a null or any other
            // level gets the ordinary background.
            llBlindBoxOneResult?.let { container ->
                val level = prizeLevel?.lowercase(Locale.ROOT)

                if (level != null && (level.contains("last") || level.contains("global") || level.contains("bonus"))) {
                    container.setBackgroundResource(R.drawable.blind_box_result_good_s_bg_ic)
                } else {
                    container.setBackgroundResource(R.drawable.blind_box_result_good_bg_ic)
                }
            }
        }
    }
}
