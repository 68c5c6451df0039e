/*
 * Shows checkout shopping-cart items in a RecyclerView, optionally capped to a maximum count. The
 * adapter keeps the full list in allItems and derives the displayed list in items from it. setData
 * and setDisplayMode both change one input and rebuild items through updateDisplayItems, so they
 * can be called in either order. Binding reads only items, while getAllItemCount reports the full
 * size, letting callers compare the two to tell whether items are hidden.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.view.text.addTag
import com.view.text.config.TagConfig
import com.view.text.config.Type
import com.quavobex.taole.R
import com.quavobex.taole.bean.ShoppingCartBean
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.utils.TextFormatUtils

/**
 * 商品信息列表适配器
 * 支持显示所有商品或限制显示数量
 */
class OrderCheckoutAdapter(
    private val context: Context
) : RecyclerView.Adapter<OrderCheckoutAdapter.ViewHolder>() {

    // 显示的商品列表（可能经过截取）
    private val items: MutableList<ShoppingCartBean> = ArrayList()
    // 完整的商品列表
    private val allItems: MutableList<ShoppingCartBean> = ArrayList()
    // 最大显示数量，-1表示显示全部
    private var maxDisplayCount = -1

    /**
     * The incoming elements are copied into allItems, and the display list is rebuilt using the
     * current maxDisplayCount, so a limit set earlier still applies to new data.
     */
    fun setData(newItems: List<ShoppingCartBean>) {
        allItems.clear()
        allItems.addAll(newItems)
        updateDisplayItems()
    }

    /**
     * 设置显示模式
     * @param showAll true: 显示所有商品, false: 限制显示数量
     * @param maxCount 限制显示的最大数量
     */
    fun setDisplayMode(showAll: Boolean, maxCount: Int) {
        // -1 is the marker for no limit. A maxCount of 0 hides every item. A negative maxCount
        // other than -1 makes take throw once the list is non-empty.
        maxDisplayCount = if (showAll) -1 else maxCount
        updateDisplayItems()
    }

    /**
     * 更新显示的商品列表
     */
    private fun updateDisplayItems() {
        items.clear()
        // Items are truncated only when a limit is set and exceeded. With a limit of 3, five items
        // show the first three, while two items show both.
        if (maxDisplayCount != -1 && allItems.size > maxDisplayCount) {
            // 限制显示数量
            items.addAll(allItems.take(maxDisplayCount))
        } else {
            // 显示全部
            items.addAll(allItems)
        }
        // A full refresh is used because the displayed size can grow or shrink by any amount.
        notifyDataSetChanged()
    }

    /**
     * 获取完整商品列表的数量
     */
    fun getAllItemCount(): Int = allItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.order_checkout_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position indexes the possibly truncated items list, never allItems.
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivProductImage: ImageView = itemView.findViewById(R.id.iv_product_image)
        private val tvProductTitle: TextView = itemView.findViewById(R.id.tv_product_title)
        private val tvProductSpec: TextView = itemView.findViewById(R.id.tv_product_spec)
        private val tvProductPrice: TextView = itemView.findViewById(R.id.tv_product_price)
        private val tvProductQuantity: TextView = itemView.findViewById(R.id.tv_product_quantity)
        /**
         * The lookup is lazy and nullable, so a layout without this view simply skips the stock
         * tip.
         */
        private val tvInventoryTips: TextView? by lazy {
            itemView.findViewById(R.id.tv_inventory_tips)
        }

        fun bind(item: ShoppingCartBean) {
            // 设置商品标题
            tvProductTitle.text = item.title
            // 添加商品标签
            when (item.goodsState) {
                // goodsState 1 and 7 each put a different image tag before the title. Any other
                // state adds no tag.
                1 -> {
                    tvProductTitle?.let { textView ->
                        val tagConfig = TagConfig(Type.IMAGE).apply {
                            setImageResource(R.drawable.product_detail_llpresale_ic)
                            setMarginRight(2)
                        }
                        textView.addTag(tagConfig)
                    }
                }
                7 -> {
                    tvProductTitle?.let { textView ->
                        val tagConfig = TagConfig(Type.IMAGE).apply {
                            setImageResource(R.drawable.product_deyail_name_reservation_ic)
                            setMarginRight(2)
                        }
                        textView.addTag(tagConfig)
                    }
                }
            }
            // 设置商品规格
            tvProductSpec.text = item.spec


            // 设置商品价格
            tvProductPrice.text = TextFormatUtils.formatSimplePrice(item.price)

            // 设置商品数量
            tvProductQuantity.text = "×${item.quantity}"

            // 加载商品图片
            GlideApp.with(context)
                .load(item.imageUrl)
                .transform(MultiTransformation(
                    CenterCrop(),
                    RoundedCorners(context.resources.getDimension(com.hjq.base.R.dimen.dp_10).toInt())
                ))
                .into(ivProductImage)

            // 更新库存不足提示
            updateInventoryTips(item)
        }

        /**
         * 更新库存不足提示
         */
        private fun updateInventoryTips(item: ShoppingCartBean) {
            // The tip shows only for 1 to 4 remaining units. For example, 3 gives the "only 3
            // left" text, while 0 or 5 and above hide it. The GONE branch is required because
            // recycled holders would otherwise keep a tip from an earlier row.
            if (item.skuAvailableNum < 5 && item.skuAvailableNum > 0) {
                tvInventoryTips?.apply {
                    visibility = View.VISIBLE
                    text = "库存不足，仅剩${item.skuAvailableNum}件"
                }
            } else {
                tvInventoryTips?.visibility = View.GONE
            }
        }
    }
}
