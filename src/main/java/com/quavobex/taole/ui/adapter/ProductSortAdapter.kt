/*
 * Backs a side list of product categories. setData replaces the list, and each row's title is bold
 * and larger when its bean's isSelected flag is set. A tap calls setSelectedPosition and then the
 * listener, so the flags and selectedPosition should change together through that method.
 */
package com.quavobex.taole.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quavobex.taole.R
import com.quavobex.taole.bean.ProductSortBean

/**
 * 商品分类侧边适配器
 */
class ProductSortAdapter(private val context: Context) : RecyclerView.Adapter<ProductSortAdapter.ViewHolder>() {

    /**
     * Filled only by setData. It holds the caller's bean objects, so this adapter rewrites their
     * isSelected flags.
     */
    private var sortList: MutableList<ProductSortBean> = mutableListOf()
    /**
     * Holds the last index passed to setSelectedPosition so the previous row can be redrawn. Row
     * styling reads isSelected, not this field.
     */
    private var selectedPosition = 0
    private var onItemClickListener: ((ProductSortBean, Int) -> Unit)? = null

    /**
     * 设置数据
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setData(data: List<ProductSortBean>) {
        sortList.clear()
        sortList.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * 设置选中位置
     */
    fun setSelectedPosition(position: Int) {
        val oldPosition = selectedPosition
        selectedPosition = position
        
        // 更新选中状态
        sortList.forEachIndexed { index, item ->
            val selected = index == position
            // Only beans whose flag flips are redrawn. With position 2 and row 0 previously
            // selected, only rows 0 and 2 change.
            if (item.isSelected != selected) {
                item.isSelected = selected
                notifyItemChanged(index)
            }
        }
        
        // 刷新相关项
        if (oldPosition >= 0 && oldPosition < sortList.size) {
            // Out-of-range indexes, including -1, are skipped because notifyItemChanged needs a
            // valid adapter position.
            notifyItemChanged(oldPosition)
        }
        if (position >= 0 && position < sortList.size) {
            notifyItemChanged(position)
        }
        
        // 如果position是-1（取消选中），刷新所有项以清除选中状态
        if (position == -1) {
            // Passing -1 matches no index in the loop above, so every flag is cleared and the
            // whole list is redrawn.
            notifyDataSetChanged()
        }
    }

    /**
     * 设置点击监听
     */
    fun setOnItemClickListener(listener: (ProductSortBean, Int) -> Unit) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_product_sort, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = sortList[position]
        holder.bind(item, position)
    }

    override fun getItemCount(): Int = sortList.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvSortTitle: TextView = itemView.findViewById(R.id.tv_sort_title)

        fun bind(item: ProductSortBean, position: Int) {
            tvSortTitle.text = item.title
            
            // 设置选中状态
            if (item.isSelected) {
                tvSortTitle.textSize = 16f
                tvSortTitle.setTextColor(context.getColor(R.color.black))
                tvSortTitle.paint.isFakeBoldText = true
            } else {
                tvSortTitle.textSize = 14f
                tvSortTitle.setTextColor(context.getColor(R.color.common_text_color_777777))
                tvSortTitle.paint.isFakeBoldText = false
            }
            
            // 设置点击事件
            itemView.setOnClickListener {
                // The position captured at bind time is passed on, so the listener gets the index
                // the row had when it was last bound.
                setSelectedPosition(position)
                onItemClickListener?.invoke(item, position)
            }
        }
    }
}
