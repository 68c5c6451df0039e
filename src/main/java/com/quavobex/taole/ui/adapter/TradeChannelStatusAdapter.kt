/*
 * Renders a list of TradeChannelStatusBean entries as selectable status chips and highlights the
 * one at selectedPosition. setData replaces the whole list and redraws every row.
 * setSelectedPosition moves the highlight by redrawing only the old and new rows. Taps are passed
 * to the registered listener with the position and bean, but the adapter does not move the
 * highlight itself, so the caller must call setSelectedPosition to change which chip looks
 * selected.
 */
package com.quavobex.taole.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.bean.TradeChannelStatusBean

class TradeChannelStatusAdapter : RecyclerView.Adapter<TradeChannelStatusAdapter.ViewHolder>() {
    private val statusList = mutableListOf<TradeChannelStatusBean>()
    /**
     * Index into statusList of the highlighted row. It starts at 0, is not checked against the
     * list size, and is not reset by setData.
     */
    private var selectedPosition = 0
    private var onItemClickListener: ((Int, TradeChannelStatusBean) -> Unit)? = null

    fun setData(data: List<TradeChannelStatusBean>) {
        statusList.clear()
        statusList.addAll(data)
        notifyDataSetChanged()
    }

    fun setSelectedPosition(position: Int) {
        val oldPosition = selectedPosition
        selectedPosition = position
        // Both rows are refreshed so the old chip loses its highlight and the new one gains it. If
        // the position is unchanged, the same row is simply redrawn twice.
        notifyItemChanged(oldPosition)
        notifyItemChanged(selectedPosition)
    }

    fun setOnItemClickListener(listener: (Int, TradeChannelStatusBean) -> Unit) {
        this.onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_trade_channel_status, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val status = statusList[position]
        holder.bind(status, position == selectedPosition)
        
        // The position and bean are captured when the row is bound, so they reflect the list as it
        // was at this row's last bind.
        holder.itemView.setOnClickListener {
            onItemClickListener?.invoke(position, status)
        }
    }

    override fun getItemCount(): Int = statusList.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTradeChannelStatus: ShapeTextView = itemView.findViewById(R.id.tv_trade_channel_status)

        fun bind(status: TradeChannelStatusBean, isSelected: Boolean) {
            tvTradeChannelStatus.text = status.name

            // Each branch sets the text color, background and bold flag, because a recycled holder
            // keeps whatever its previous binding left.
            if (isSelected) {
                // 选中状态：加粗 + 高亮字体和背景
                tvTradeChannelStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.common_color_FFA616))
                tvTradeChannelStatus.shapeDrawableBuilder
                    .setSolidColor(ContextCompat.getColor(itemView.context, R.color.common_color_FFF6E8))
                    .intoBackground()
                tvTradeChannelStatus.paint.isFakeBoldText = true
            } else {
                // 未选中状态：常规字体 + 灰色字体和背景
                tvTradeChannelStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.gray_999))
                tvTradeChannelStatus.shapeDrawableBuilder
                    .setSolidColor(ContextCompat.getColor(itemView.context, R.color.gray_f5))
                    .intoBackground()
                tvTradeChannelStatus.paint.isFakeBoldText = false
            }
        }
    }
}
