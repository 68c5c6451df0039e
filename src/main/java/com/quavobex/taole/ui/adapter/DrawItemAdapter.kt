/*
 * Shows draw result items with an image, a name, a label and a quantity. setData replaces the
 * whole list and refreshes it. The label is a formatted price when orderTypeText is 商城直购;
 * otherwise it is derived from the rarity string by substring checks, and the global-tips icon
 * appears in only one global-reward case.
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
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.quavobex.taole.R
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.utils.TextFormatUtils

class DrawItemAdapter(private val context: Context) :
    RecyclerView.Adapter<DrawItemAdapter.ViewHolder>() {

    private var items = mutableListOf<DrawRecordAdapter.DrawItem>()

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list don't
     * show until the next setData.
     */
    fun setData(data: List<DrawRecordAdapter.DrawItem>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.draw_item_view, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        // 加载图片
        if (item.imageUrl.isNotEmpty()) {
            // Corners are rounded with the dp_8 dimension from the base module's resources.
            GlideApp.with(context)
                .load(item.imageUrl)
                .transform(MultiTransformation(RoundedCorners(context.resources.getDimension(com.hjq.base.R.dimen.dp_8).toInt())))
                .into(holder.itemImage)
        } else {
            // Clearing on an empty URL keeps a recycled holder from still showing the previous
            // item's image.
            GlideApp.with(context).clear(holder.itemImage)
        }

        // 设置商品信息
        holder.itemName.text = item.name

        // 根据稀有度显示文本
        if (item.orderTypeText == "商城直购") {
            holder.itemRarity.visibility = View.VISIBLE
            holder.itemRarity.text = TextFormatUtils.formatSimplePrice(item.price)
            holder.ivDrawItemGlobalTips.visibility = View.GONE
        } else {
            // Tips start hidden here so a recycled holder never keeps a stale icon, including when
            // rarity is empty.
            holder.itemRarity.visibility = View.VISIBLE
            // 非商城直购默认隐藏tips
            holder.ivDrawItemGlobalTips.visibility = View.GONE
            if (item.rarity.isNotEmpty()) {
                // Order matters: global_bonus also contains global, so bonus is checked first;
                // global_bonus gives 福桃 and any other bonus value gives 福福桃.
                if (item.rarity.contains("bonus")) {
                    // 包含 bonus
                    if (item.rarity.contains("global_bonus")) {
                        holder.itemRarity.text = "福桃"
                    } else {
                        holder.itemRarity.text = "福福桃"
                    }
                    holder.ivDrawItemGlobalTips.visibility = View.GONE
                } else if (item.rarity == "last" || item.rarity.contains("last")) {
                    // 包含 last
                    holder.itemRarity.text = "Last赏"
                    holder.ivDrawItemGlobalTips.visibility = View.GONE
                } else if (item.rarity == "global" || item.rarity.contains("global")) {
                    // 单独处理 global
                    holder.itemRarity.text = "全局赏"
                    // Tips show only for order_type 1 whose single_blindbox draw_way_name contains
                    // 爆爆桃; a null blindbox or name makes the chain null, which the elvis turns
                    // into false.
                    if (item.order_type == 1) {
                        val blindboxName = item.single_blindbox?.draw_way_name?.contains("爆爆桃")
                        if (blindboxName?:false) {
                            holder.ivDrawItemGlobalTips.visibility = View.VISIBLE
                        } else {
                            holder.ivDrawItemGlobalTips.visibility = View.GONE
                        }
                    } else {
                        holder.ivDrawItemGlobalTips.visibility = View.GONE
                    }
                } else if (item.rarity.contains("coin")) {
                    holder.itemRarity.text = "金币"
                    holder.ivDrawItemGlobalTips.visibility = View.GONE
                } else {
                    // 通用处理
                    holder.itemRarity.text = "${item.rarity.uppercase()}赏"
                    holder.ivDrawItemGlobalTips.visibility = View.GONE
                }
            } else {
                holder.itemRarity.text = ""
            }
        }
        

        // 显示数量
        holder.itemCount.visibility = View.VISIBLE
        // The count is shown for every item, prefixed with x, so a count of 2 reads x2.
        holder.itemCount.text = "x${item.count}"
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemImage: ImageView = itemView.findViewById(R.id.iv_item_image)
        val itemName: TextView = itemView.findViewById(R.id.tv_item_name)
        val itemRarity: TextView = itemView.findViewById(R.id.tv_item_rarity)
        val itemCount: TextView = itemView.findViewById(R.id.tv_item_count)
        val ivDrawItemGlobalTips: ImageView = itemView.findViewById(R.id.iv_draw_item_global_tips)
    }
}
