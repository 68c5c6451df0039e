/*
 * Binds ranked hot-search entries to rows that show an optional rank badge, a name, a price and a
 * cover image. Each bind fetches one HotSearchItem via getItem and resets every view it touches,
 * because holders are reused across positions. The blind-box check on the id then picks both the
 * price field and the suffix passed to TextFormatUtils.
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
import com.hjq.base.R as HR
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.http.api.ShowHotRankApi
import com.quavobex.taole.http.api.home.GetCategoryProductsApi
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.utils.TextFormatUtils

/**
 * Binds hot-search entries. An entry counts as a blind box when its id starts with "BB", and that
 * switches both the price source and the "/抽" suffix.
 */
class HotSearchAdapter(context: Context) : AppAdapter<HotSearchAdapter.HotSearchItem>(context) {

    data class HotSearchItem(
        val id: String,
        val index: Int,
        val name: String,
        val price: String,
        val unitPrice: Double,
        val ranking: String,
        val coverUrl: String? = null,
        val imageRes: Int = R.drawable.profile_taole_logo_ic,
        val blind_box_type: ShowHotRankApi.BlindBoxType? = null,
        val draw_way: GetCategoryProductsApi.DrawWay? = null,
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }
    /**
     * 判断是否为盲盒商品
     * 根据商品ID前缀判断：BB开头（不区分大小写）为盲盒
     */
    private fun isBlindBoxProduct(item: HotSearchItem): Boolean {
        // The match ignores case, so "bb01" and "Bb01" both count. An empty id never matches.
        return item.id.startsWith(ID_PREFIX_BLIND_BOX, ignoreCase = true)
    }

    inner class ViewHolder : AppViewHolder(R.layout.hot_search_item) {
        /**
         * Views are looked up lazily on first use and kept nullable, so a layout lacking one of
         * them just skips that part of the binding.
         */
        private val rankView: TextView? by lazy { findViewById(R.id.tv_hot_item_rank) }
        private val imageView: ImageView? by lazy { findViewById(R.id.iv_hot_item_image) }
        private val nameView: TextView? by lazy { findViewById(R.id.tv_hot_item_name) }
        private val priceView: TextView? by lazy { findViewById(R.id.tv_hot_item_price) }

        override fun onBindView(position: Int) {
            val item = getItem(position)
            // Only indexes up to 3 get a badge: index 2 shows "2", index 4 hides it. Both branches
            // set visibility because a recycled holder may carry the previous row's state.
            if (item.index <= 3) {
                rankView?.let { it.text = item.index.toString() }
                rankView?.let { it.visibility = View.VISIBLE }
            }else{
                rankView?.let { it.visibility = View.GONE }
            }
            nameView?.let { it.text = item.name }


            priceView?.let {
                val isBlindBox = isBlindBoxProduct(item)
                // Example: id "bb7" with price "12.5" gives formatSimplePrice(12.5, "/抽"), while
                // id "CD3" gives formatSimplePrice(unitPrice, "").
                val price = if (isBlindBox) {
                    item.price.toDouble()
                }else{
                    item.unitPrice
                }
                it.text = TextFormatUtils.formatSimplePrice(
                    price,
                    if (isBlindBox) {
                        "/抽"
                    }else{
                        ""
                    }
                )
            }

            // 清除之前的图片引用，确保ImageView不会保留旧图片
            imageView?.let {
                if (!item.coverUrl.isNullOrEmpty()) {
                    // CenterCrop runs before RoundedCorners so the corners are cut on the cropped
                    // bitmap; the dp_6 dimension comes back in pixels and toInt truncates it.
                    GlideApp.with(getContext())
                        .load(item.coverUrl)
                        .transform(
                            MultiTransformation(
                                CenterCrop(),
                                RoundedCorners(getContext().resources.getDimension(HR.dimen.dp_6).toInt())
                            )
                        )
                        .into(it)
                } else {
                    // 当图片URL为空时，清空ImageView以释放之前的图片引用
                    GlideApp.with(getContext()).clear(it)
                    // Blanking after clear matters: clear cancels any in-flight load for this
                    // view, so a slow request for an earlier item cannot fill it afterwards.
                    it.setImageDrawable(null)
                    Log.d("HotSearchAdapter", "图片URL为空，清空ImageView")
                }
            }
        }
    }

    companion object {
        /**
         * Compared against HotSearchItem.id with case ignored.
         */
        const val ID_PREFIX_BLIND_BOX = "BB"
        private const val ID_PREFIX_COMMODITY = "CD"
    }
}
