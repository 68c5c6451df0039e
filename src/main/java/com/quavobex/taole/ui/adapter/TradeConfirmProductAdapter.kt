/*
 * Shows a confirmation list of products, one row per ProductItem, held in a private list that
 * setData replaces and clearData empties. RecyclerView asks getItemCount for the size and then
 * onBindViewHolder for each row, which reads that list by position. Each row loads the image
 * through Glide with rounded corners, shows a quantity label, and shows a status tag only when the
 * category equals "预售". getAllProducts hands back a copy of the current list.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.ui.dialog.backpack.TradeConfirmDialog

/**
 * 交易确认弹框 - 货品列表适配器
 */
class TradeConfirmProductAdapter(
    private val context: Context
) : RecyclerView.Adapter<TradeConfirmProductAdapter.ProductViewHolder>() {

    /**
     * getItemCount and binding both read this list, so every change to it must go through setData
     * or clearData, which send the matching change notification.
     */
    private val productList = mutableListOf<TradeConfirmDialog.ProductItem>()

    /**
     * 列表项ViewHolder
     */
    inner class ProductViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivItemImage: ImageView = itemView.findViewById(R.id.iv_item_image)
        val tvQuantity: ShapeTextView = itemView.findViewById(R.id.tv_quantity)
        val tvCommodityState: ShapeTextView = itemView.findViewById(R.id.tv_backpack_commodity_state)
    }

    /**
     * 创建ViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductViewHolder {
        // attachToRoot is false, so the parent's layout params are applied but RecyclerView adds
        // the view to the parent itself.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_trade_confirm_product, parent, false)
        return ProductViewHolder(view)
    }

    /**
     * 绑定数据到View
     */
    override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
        val product = productList[position]
        bindProductData(holder, product)
    }

    /**
     * 获取列表项数量
     */
    override fun getItemCount(): Int = productList.size

    /**
     * 绑定货品数据到指定的ViewHolder
     */
    private fun bindProductData(holder: ProductViewHolder, product: TradeConfirmDialog.ProductItem) {
        // 加载商品图片
        GlideApp.with(context)
            .load(product.imageUrl)
            .transform(MultiTransformation(RoundedCorners(context.resources.getDimension(com.hjq.base.R.dimen.dp_12).toInt())))
            .into(holder.ivItemImage)

        // 设置商品数量
        holder.tvQuantity.visibility = View.VISIBLE
        // For example, a quantity of 3 shows as "数量*3".
        holder.tvQuantity.text = "数量*${product.quantity}"

        // 显示商品状态标签
        if (product.category == "预售") {
            holder.tvCommodityState.visibility = View.VISIBLE
            holder.tvCommodityState.text = product.category
        } else {
            // Holders are recycled, so the tag is hidden explicitly; otherwise a reused row could
            // keep a presale tag from an earlier item.
            holder.tvCommodityState.visibility = View.GONE
        }
    }

    /**
     * 设置数据（替换全部数据）
     */
    fun setData(newList: List<TradeConfirmDialog.ProductItem>) {
        productList.clear()
        productList.addAll(newList)
        // The whole list is replaced, so a full refresh is sent instead of per-item changes.
        notifyDataSetChanged()
    }

    /**
     * 清空数据
     */
    fun clearData() {
        // The size is read before clearing; read afterwards it would be 0 and the removal notice
        // would cover no rows.
        val size = productList.size
        productList.clear()
        notifyItemRangeRemoved(0, size)
    }

    /**
     * 获取所有列表数据
     */
    fun getAllProducts(): List<TradeConfirmDialog.ProductItem> {
        // Returns a copy, so callers cannot change the adapter's list without a notification.
        return productList.toList()
    }
}
