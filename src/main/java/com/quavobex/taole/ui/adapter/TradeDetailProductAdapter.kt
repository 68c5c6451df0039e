/*
 * Shows trade goods rows from a private list of TradeCardGoodsItem, which can be replaced,
 * appended to or cleared, each with the matching RecyclerView notification. Rows bind an image
 * with rounded corners through Glide and a quantity label. A status tag is shown only when
 * statusCode is 1. Each holder attaches its click handler once, when it is created. At click time
 * the handler looks up the row's current position and passes the position and item to the single
 * optional listener. getItem gives bounds-checked access, and getAllItems returns a snapshot copy.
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

/**
 * 交易详情界面 - 货品列表适配器
 */
class TradeDetailProductAdapter(
    private val context: Context
) : RecyclerView.Adapter<TradeDetailProductAdapter.ViewHolder>() {

    private val itemList = mutableListOf<TradeCardGoodsItem>()
    /**
     * Stays null until setOnItemClickListener is called, so clicks before then do nothing. Only
     * one listener is held at a time.
     */
    private var onItemClickListener: ((position: Int, item: TradeCardGoodsItem) -> Unit)? = null

    /**
     * 列表项ViewHolder
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivItemImage: ImageView = itemView.findViewById(R.id.iv_item_image)
        val tvQuantity: ShapeTextView = itemView.findViewById(R.id.tv_quantity)
        val tvCommodityState: ShapeTextView = itemView.findViewById(R.id.tv_backpack_commodity_state)

        /**
         * The handler is set once per holder rather than on each bind, and it reads
         * adapterPosition when the click happens, so a recycled holder reports its current row
         * rather than an old one.
         */
        init {
            // 点击事件回调
            itemView.setOnClickListener {
                val position = adapterPosition
                // adapterPosition is NO_POSITION while the holder is being removed or has no valid
                // position yet. Skipping that case keeps itemList from being indexed with it.
                if (position != RecyclerView.NO_POSITION) {
                    onItemClickListener?.invoke(position, itemList[position])
                }
            }
        }
    }

    /**
     * 创建ViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_trade_card_goods, parent, false)
        return ViewHolder(view)
    }

    /**
     * 绑定数据到View
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = itemList[position]
        bindItemData(holder, item)
    }

    /**
     * 获取列表项数量
     */
    override fun getItemCount(): Int = itemList.size

    /**
     * 绑定货品数据到指定的ViewHolder
     */
    private fun bindItemData(holder: ViewHolder, item: TradeCardGoodsItem) {
        // 加载商品图片
        GlideApp.with(context)
            .load(item.imageUrl)
            .transform(MultiTransformation(RoundedCorners(context.resources.getDimension(com.hjq.base.R.dimen.dp_12).toInt())))
            .into(holder.ivItemImage)

        // 设置商品数量
        holder.tvQuantity.visibility = View.VISIBLE
        // For example, a count of 2 shows as "数量*2".
        holder.tvQuantity.text = "数量*${item.count}"

        // 根据商品状态显示标签（1-预售）
        when (item.statusCode) {
            0 -> {
                // Every branch sets visibility, because recycled holders could otherwise keep a
                // tag from a previous item. Status 0 and any status other than 1 both hide the
                // tag.
                holder.tvCommodityState.visibility = View.GONE
            }
            1 -> {
                // 预售状态
                holder.tvCommodityState.visibility = View.VISIBLE
                // The label text is fixed here and is not read from the item.
                holder.tvCommodityState.text = "预售"
            }
            else -> {
                // 其他状态，隐藏标签
                holder.tvCommodityState.visibility = View.GONE
            }
        }
    }

    /**
     * 设置数据（替换全部数据）
     */
    fun setData(newList: List<TradeCardGoodsItem>) {
        itemList.clear()
        itemList.addAll(newList)
        // The whole list is replaced, so a full refresh is sent.
        notifyDataSetChanged()
    }

    /**
     * 添加数据（在现有数据后追加）
     */
    fun addData(newList: List<TradeCardGoodsItem>) {
        // The start is taken before adding. With 4 existing items and 3 new ones, positions 4 to 6
        // are reported as inserted.
        val startPosition = itemList.size
        itemList.addAll(newList)
        notifyItemRangeInserted(startPosition, newList.size)
    }

    /**
     * 清空数据
     */
    fun clearData() {
        // The size is read before clearing, so the removal notice covers every old row instead of
        // zero.
        val size = itemList.size
        itemList.clear()
        notifyItemRangeRemoved(0, size)
    }

    /**
     * 获取指定位置的列表项数据
     */
    fun getItem(position: Int): TradeCardGoodsItem? {
        // A negative index or one at or past the size returns null instead of throwing.
        return if (position >= 0 && position < itemList.size) {
            itemList[position]
        } else {
            null
        }
    }

    /**
     * 获取所有列表数据
     */
    fun getAllItems(): List<TradeCardGoodsItem> {
        // Returns a copy, so callers cannot change the adapter's list without a notification.
        return itemList.toList()
    }

    /**
     * 设置列表项点击监听器
     */
    fun setOnItemClickListener(listener: (position: Int, item: TradeCardGoodsItem) -> Unit) {
        // Replaces any listener set earlier.
        this.onItemClickListener = listener
    }
}
