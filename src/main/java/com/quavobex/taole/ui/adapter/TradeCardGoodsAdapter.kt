/*
 * Shows trade card goods in a RecyclerView, each row with a rounded image, a quantity label and a
 * presale label when the item's status code is 1. The adapter owns a mutable list that setData,
 * addData and clearData replace, extend or empty. Each of these is followed by the matching notify
 * call so the view refreshes. Clicks are resolved in the view holder to the current adapter
 * position and passed, with that item, to the listener given to setOnItemClickListener.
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

class TradeCardGoodsAdapter(
    private val context: Context
) : RecyclerView.Adapter<TradeCardGoodsAdapter.ViewHolder>() {

    /**
     * Changed only by setData, addData and clearData, each of which pairs its change with a notify
     * call.
     */
    private val itemList = mutableListOf<TradeCardGoodsItem>()
    private var onItemClickListener: ((Int, TradeCardGoodsItem) -> Unit)? = null


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivItemImage: ImageView = itemView.findViewById(R.id.iv_item_image)
        val tvQuantity: ShapeTextView = itemView.findViewById(R.id.tv_quantity)
        val tvCommodityState: ShapeTextView = itemView.findViewById(R.id.tv_backpack_commodity_state)

        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION while a row is being removed or has no position
                // yet, so the check keeps itemList from being indexed with -1.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onItemClickListener?.invoke(position, itemList[position])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_trade_card_goods, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = itemList[position]
        bindItemData(holder, item)
    }

    override fun getItemCount(): Int = itemList.size

    private fun bindItemData(holder: ViewHolder, item: TradeCardGoodsItem) {
        // 1. 加载图片
        GlideApp.with(context)
            .load(item.imageUrl)
            .transform(MultiTransformation(RoundedCorners(context.resources.getDimension(com.hjq.base.R.dimen.dp_12).toInt())))
            .into(holder.ivItemImage)

        // 2. 显示数量
        holder.tvQuantity.visibility = View.VISIBLE
        // For example, count 3 displays 数量*3.
        holder.tvQuantity.text = "数量*${item.count}"

        // 3. 显示状态
        when (item.statusCode) {
            0 -> {
                holder.tvCommodityState.visibility = View.GONE
            }
            1 -> {
                holder.tvCommodityState.visibility = View.VISIBLE
                holder.tvCommodityState.text = "预售"
            }
          else ->{
              holder.tvCommodityState.visibility = View.GONE
          }
        }

    }

    fun setData(newList: List<TradeCardGoodsItem>) {
        itemList.clear()
        itemList.addAll(newList)
        notifyDataSetChanged()
    }

    fun addData(newList: List<TradeCardGoodsItem>) {
        // The old size is where appended items begin, so 5 existing items plus 2 new ones notify
        // positions 5 and 6.
        val startPosition = itemList.size
        itemList.addAll(newList)
        notifyItemRangeInserted(startPosition, newList.size)
    }

    fun clearData() {
        // The size is taken before clearing, because afterwards it is zero.
        val size = itemList.size
        itemList.clear()
        notifyItemRangeRemoved(0, size)
    }

    fun getItem(position: Int): TradeCardGoodsItem? {
        // Out-of-range positions, negatives included, return null instead of throwing.
        return if (position in 0 until itemList.size) itemList[position] else null
    }

    /**
     * toList returns a new list, so callers cannot change the adapter's items without a notify
     * call.
     */
    fun getAllItems(): List<TradeCardGoodsItem> = itemList.toList()

    fun setOnItemClickListener(listener: (Int, TradeCardGoodsItem) -> Unit) {
        onItemClickListener = listener
    }
}
