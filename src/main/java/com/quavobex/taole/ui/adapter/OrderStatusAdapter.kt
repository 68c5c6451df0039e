/*
 * Shows order status tabs in a RecyclerView and highlights one chosen index. setData replaces the
 * list and redraws every row, while setSelectedPosition moves the highlight by refreshing only the
 * old and new rows. A click only reports the row's position and bean to the listener and does not
 * move the highlight itself, so the caller has to call setSelectedPosition to do that.
 */
package com.quavobex.taole.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.bean.OrderStatusBean

/**
 * 订单状态列表适配器
 */
class OrderStatusAdapter : RecyclerView.Adapter<OrderStatusAdapter.ViewHolder>() {

    private val orderStatuses = mutableListOf<OrderStatusBean>()
    /**
     * Starts at 0, so the first status is highlighted before any call, and setData keeps this
     * index instead of resetting it.
     */
    private var selectedPosition = 0
    private var onItemClickListener: ((Int, OrderStatusBean) -> Unit)? = null

    /**
     * 设置数据
     */
    fun setData(data: List<OrderStatusBean>) {
        orderStatuses.clear()
        orderStatuses.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * 设置选中的位置
     */
    fun setSelectedPosition(position: Int) {
        val oldPosition = selectedPosition
        selectedPosition = position
        // Both rows are notified so the old one drops the selected style and the new one gets it;
        // if the two are equal, the same row is just refreshed twice.
        notifyItemChanged(oldPosition)
        notifyItemChanged(selectedPosition)
    }

    /**
     * 设置点击监听器
     */
    fun setOnItemClickListener(listener: (Int, OrderStatusBean) -> Unit) {
        this.onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_order_status, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val orderStatus = orderStatuses[position]
        holder.bind(orderStatus, position == selectedPosition)
        
        holder.itemView.setOnClickListener {
            // Passes the position and bean captured when this row was last bound.
            onItemClickListener?.invoke(position, orderStatus)
        }
    }

    override fun getItemCount(): Int = orderStatuses.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvOrderStatus: ShapeTextView = itemView.findViewById(R.id.tv_order_status)

        fun bind(orderStatus: OrderStatusBean, isSelected: Boolean) {
            tvOrderStatus.text = orderStatus.name
            
            // Every style is set in both branches because a recycled holder keeps the text color,
            // background and bold flag from the row it showed before.
            if (isSelected) {
                tvOrderStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.common_color_FFA616))
                tvOrderStatus.shapeDrawableBuilder
                    .setSolidColor(ContextCompat.getColor(itemView.context, R.color.common_color_FFF6E8))
                    .intoBackground()
                tvOrderStatus.paint.isFakeBoldText = true // 设置文字加粗
            } else {
                tvOrderStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.gray_999))
                tvOrderStatus.shapeDrawableBuilder
                    .setSolidColor(ContextCompat.getColor(itemView.context, R.color.gray_f5))
                    .intoBackground()
                tvOrderStatus.paint.isFakeBoldText = false
            }
        }
    }
}
