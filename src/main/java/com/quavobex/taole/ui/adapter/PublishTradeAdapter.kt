/*
 * Lists backpack card items, each with a rounded image, a quantity label and a presale badge. The
 * adapter keeps its own item list and changes it only through setData, addData and clearData. Each
 * of these sends the matching RecyclerView notification. Clicks are wired once per ViewHolder and
 * look up the item at the holder's current position before calling the listener.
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
import com.quavobex.taole.bean.BackpackItemBean
import com.quavobex.taole.http.glide.GlideApp

/**
 *    desc   : 卡牌广场列表适配器
 */
class PublishTradeAdapter(private val context: Context) :
    RecyclerView.Adapter<PublishTradeAdapter.ViewHolder>() {

    private val itemList: MutableList<BackpackItemBean> = mutableListOf()

    // 点击事件监听器
    private var onItemClickListener: ((position: Int, item: BackpackItemBean) -> Unit)? = null

    /**
     *    desc   : 卡牌广场列表ViewHolder
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivItemImage: ImageView = itemView.findViewById(R.id.iv_item_image)
        val tvQuantity: ShapeTextView = itemView.findViewById(R.id.tv_quantity)
        val tvCommodityState: ShapeTextView = itemView.findViewById(R.id.tv_backpack_commodity_state)

        /**
         * The listener is attached once, when the holder is created, and resolves its item at tap
         * time. It therefore stays correct after rows shift, without a rebind.
         */
        init {
            // 设置点击监听
            itemView.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onItemClickListener?.invoke(position, itemList[position])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.item_publish_trade_card, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = itemList[position]
        bindItemData(holder, item)
    }


    override fun getItemCount(): Int = itemList.size

    /**
     * 绑定item数据
     */
    private fun bindItemData(holder: ViewHolder, item: BackpackItemBean) {
        // 加载图片
        GlideApp.with(context)
            .load(item.imageUrl)
            .transform(MultiTransformation(
                RoundedCorners(context.resources.getDimension(com.hjq.base.R.dimen.dp_8).toInt())
            ))
            .into(holder.ivItemImage)

        // 设置数量
        holder.tvQuantity.visibility = View.VISIBLE
        // A fixed prefix is joined with the quantity, so a quantity of 3 reads 数量*3.
        holder.tvQuantity.text = "数量*${item.quantity}"

        // 设置商品状态，1 为预售
        when (item.commodityState) {
            // State 1 shows the 预售 badge. Any other value hides it with GONE, which also clears a
            // badge left over from a recycled row.
            1 -> {
                holder.tvCommodityState.visibility = View.VISIBLE
                holder.tvCommodityState.text = "预售"
            }

            else -> {
                holder.tvCommodityState.visibility = View.GONE
            }
        }
    }

    /**
     * 刷新列表
     */
    fun setData(newList: List<BackpackItemBean>) {
        itemList.clear()
        itemList.addAll(newList)
        notifyDataSetChanged()
    }

    /**
     * 添加数据
     */
    fun addData(newList: List<BackpackItemBean>) {
        val startPosition = itemList.size
        itemList.addAll(newList)
        // New rows are announced from the old size onward. With 10 existing items and 5 new ones,
        // an insertion at 10 with a count of 5 is reported.
        notifyItemRangeInserted(startPosition, newList.size)
    }

    /**
     * 清空数据
     */
    fun clearData() {
        // The size is read before clearing because notifyItemRangeRemoved needs the count of rows
        // that were present. An empty list reports a removal of zero rows.
        val size = itemList.size
        itemList.clear()
        notifyItemRangeRemoved(0, size)
    }

    /**
     * 获取指定位置的数据
     */
    fun getItem(position: Int): BackpackItemBean? {
        // A position that is negative or past the end returns null instead of throwing.
        return if (position in 0 until itemList.size) {
            itemList[position]
        } else null
    }

    /**
     * 获取所有数据
     */
    fun getAllItems(): List<BackpackItemBean> = itemList.toList()

    /**
     * 设置点击监听器
     */
    fun setOnItemClickListener(listener: (position: Int, item: BackpackItemBean) -> Unit) {
        onItemClickListener = listener
    }

}
