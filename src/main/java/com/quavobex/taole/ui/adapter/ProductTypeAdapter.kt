/*
 * Backs a header strip of product types with at most one highlighted row. setData adopts the
 * caller's list and takes selectedPosition from the first bean flagged isSelected. Rows are styled
 * by comparing their position with selectedPosition, not by the bean flag. A tap on an unselected
 * row calls setSelectedPosition, which rewrites every bean's flag and redraws the old and new
 * rows, and then notifies the listener.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.quavobex.taole.R
import com.quavobex.taole.bean.ProductSortBean

/**
 * 商品分类头部适配器
 */
class ProductTypeAdapter(private val context: Context) : RecyclerView.Adapter<ProductTypeAdapter.ViewHolder>() {

    /**
     * Holds the caller's list itself, so flag changes made here are visible to the caller.
     */
    private var dataList = listOf<ProductSortBean>()
    private var selectedPosition = 0
    private var onItemClickListener: ((ProductSortBean, Int) -> Unit)? = null

    fun setData(data: List<ProductSortBean>) {
        dataList = data
        // Flags [false, true, true] give 1, the first match. With no flagged bean, indexOfFirst
        // returns -1 and the first row becomes selected.
        selectedPosition = data.indexOfFirst { it.isSelected }.let { if (it < 0) 0 else it }
        notifyDataSetChanged()
    }

    fun setSelectedPosition(position: Int) {
        // An index outside the list leaves both the selection and the flags untouched.
        if (position >= 0 && position < dataList.size) {
            val old = selectedPosition
            selectedPosition = position
            // 设置 isSelected 状态
            dataList.forEachIndexed { index, item ->
                item.isSelected = (index == position)
            }
            // Both the previous and the new row are redrawn so the highlight moves from one to the
            // other.
            notifyItemChanged(old)
            notifyItemChanged(selectedPosition)
        }
    }

    fun setOnItemClickListener(listener: (ProductSortBean, Int) -> Unit) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_product_type, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = dataList[position]
        holder.bind(item, position == selectedPosition)
    }

    override fun getItemCount(): Int = dataList.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivIcon: ImageView = itemView.findViewById(R.id.iv_product_type_icon)
        private val tvTitle: TextView = itemView.findViewById(R.id.tv_product_type_title)
        fun bind(item: ProductSortBean, isSelected: Boolean) {
            tvTitle.text = item.title
            
            // 设置图标
            val iconResId = item.iconResId
            // Beans without an icon resource hide the image with GONE, so it takes no space in the
            // row.
            if (iconResId != null) {
                ivIcon.visibility = View.VISIBLE
                ivIcon.setImageResource(iconResId)
            } else {
                ivIcon.visibility = View.GONE
            }
            
            // 设置背景/文字样式
            if (isSelected) {
                itemView.setBackgroundResource(R.drawable.market_product_type_ckeck_ic)
                tvTitle.setTextColor(ContextCompat.getColor(context, R.color.white))
                tvTitle.textSize = 15f
            } else {
                itemView.setBackgroundResource(R.drawable.market_product_type_unckeck_ic)
                tvTitle.setTextColor(ContextCompat.getColor(context, R.color.grey_dark))
                tvTitle.textSize = 15f
            }
            
            // 设置点击事件，点击已选中项时不处理
            itemView.setOnClickListener {
                // The live adapter position is read at click time. NO_POSITION means the row is
                // not currently bound to a place in the list, and a tap on the row that is already
                // selected does nothing.
                val adapterPosition = adapterPosition
                if (adapterPosition != RecyclerView.NO_POSITION && adapterPosition != selectedPosition) {
                    setSelectedPosition(adapterPosition)
                    onItemClickListener?.invoke(item, adapterPosition)
                }
            }
        }
    }
}
