/*
 * Shows prize rows, each built from a pair of a prize id string and its BbtGroupNoteApi.PrizeInfo,
 * with the prize name, a rounded prize image and an "x<count>" quantity. Every bind checks whether
 * the id contains "global". If it does, an extra MVP image and a border view are shown; otherwise
 * both are hidden. The prize image loads through GlideApp with a center crop and then rounded
 * corners. A row without images has its image view cleared, so a recycled view shows nothing.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.hjq.shape.view.ShapeImageView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.http.api.product.BbtGroupNoteApi
import com.quavobex.taole.http.glide.GlideApp

/**
 * 获奖记录商品信息适配器
 */
class BbtWinRecordProductInfoAdapter(context: Context) : AppAdapter<Pair<String, BbtGroupNoteApi.PrizeInfo>>(context) {

    /**
     * All rows use one holder type and one layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_win_record_bbt_end_product_info) {

        /**
         * This view shows the prize image, not a user avatar.
         */
        private val ivUserAvatar by lazy { findViewById<ShapeImageView>(R.id.iv_user_avatar) }
        private val ivUserAvatarMvp by lazy { findViewById<ImageView>(R.id.iv_user_avatar_mvp) }
        private val viewAvatarBorder by lazy { findViewById<View>(R.id.view_avatar_border) }
        private val tvUserName by lazy { findViewById<TextView>(R.id.tv_user_name) }
        private val tvWinProductNum by lazy { findViewById<TextView>(R.id.tv_win_product_num) }

        override fun onBindView(position: Int) {
            // The first value is the prize id, which is used only for the "global" check and the
            // logs. The second value supplies the name, the count and the images.
            val pair = getItem(position)
            val prizeId = pair.first
            val prizeInfo = pair.second
            // 绑定奖品信息
            Log.d("ddddd", "绑定奖品信息: position=$position, prizeId=$prizeId, prizeName=${prizeInfo.getDisplayName()}, prizeCount=${prizeInfo.getPrizeCount()}")
            tvUserName?.text = prizeInfo.getDisplayName()
            // This is a case-sensitive substring match: an id like "a_global_1" counts, while
            // "GLOBAL" does not.
            val isMvp = prizeId.contains("global")
            ivUserAvatarMvp?.visibility = if (isMvp) View.VISIBLE else View.GONE
            if (prizeId.contains("global")) {
                ivUserAvatarMvp?.visibility = View.VISIBLE
            } else {
                ivUserAvatarMvp?.visibility = View.GONE
            }

            // 设置金色边框显示：当 prizeId 中包含 global 时显示为 visible
            if (prizeId.contains("global")) {
                viewAvatarBorder?.visibility = View.VISIBLE
                Log.d("ddddd", "显示金色边框: prizeId=$prizeId")
            } else {
                viewAvatarBorder?.visibility = View.GONE
                Log.d("ddddd", "隐藏边框: prizeId=$prizeId")
            }

            // 加载奖品图片
            if (prizeInfo.hasImages()) {
                // Only the first image is shown, even when the prize has several.
                val imageUrl = prizeInfo.getFirstImageUrl()
                Log.d("ddddd", "加载奖品图片: $imageUrl, prizeId=$prizeId")
                // The corner radius is dp_3 converted to pixels by getDimension and truncated by
                // toInt. For example, 3dp at a density of 2.75 gives 8.25, which becomes 8 px.
                GlideApp.with(context)
                    .load(imageUrl)
                    .transform(
                        MultiTransformation(
                            CenterCrop(),
                            RoundedCorners(context.resources.getDimension(com.hjq.base.R.dimen.dp_3).toInt())
                        )
                    )
                    .into(ivUserAvatar!!)
            } else {
                // Clearing cancels any pending load for this recycled view, and the null drawable
                // removes the previous prize's picture.
                ivUserAvatar?.let {
                    GlideApp.with(context).clear(it)
                    it.setImageDrawable(null)
                }
            }
            // String concatenation turns the count into text, so a count of 3 shows as "x3".
            tvWinProductNum?.text = "x" + prizeInfo.getPrizeCount()
        }
    }
}
