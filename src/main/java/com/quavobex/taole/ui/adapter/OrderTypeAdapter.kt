/*
 * Renders a list of order types and highlights one selected entry with orange, bold, 18sp text and
 * a visible underline image, while every other entry gets gray 16sp text with the image hidden.
 * setData replaces the whole list and redraws all rows. setSelectedPosition redraws only the old
 * and new rows. A click only reports the position and bean to the listener, so the listener must
 * call setSelectedPosition itself for the highlight to move.
 */
package com.quavobex.taole.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.quavobex.taole.R
import com.quavobex.taole.bean.OrderTypeBean

class OrderTypeAdapter : RecyclerView.Adapter<OrderTypeAdapter.ViewHolder>() {
    private var onItemClickListener: ((Int, OrderTypeBean) -> Unit)? = null
    private val orderTypes = mutableListOf<OrderTypeBean>()
    /**
     * Starts at 0, so the first entry is highlighted after the first setData. setData never resets
     * it, so if a shorter list arrives and this index falls beyond it, no row shows as selected.
     */
    private var selectedPosition = 0

    fun setOnItemClickListener(listener: (Int, OrderTypeBean) -> Unit) {
        this.onItemClickListener = listener
    }

    fun setData(data: List<OrderTypeBean>) {
        orderTypes.clear()
        orderTypes.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Both rows are redrawn so the old row loses its highlight. Moving from 0 to 3, for example,
     * rebinds rows 0 and 3 only. Passing the current index just rebinds that row twice.
     */
    fun setSelectedPosition(position: Int) {
        val previousPosition = selectedPosition
        selectedPosition = position
        notifyItemChanged(previousPosition)
        notifyItemChanged(selectedPosition)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_order_type, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = orderTypes[position]
        holder.bind(bean,position == selectedPosition)
        // The click listener is replaced on every bind, so a recycled view reports its current
        // position and bean, not stale ones.
        holder.itemView.setOnClickListener {
            onItemClickListener?.invoke(position, bean)
        }
    }

    override fun getItemCount(): Int = orderTypes.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvorderType: TextView = itemView.findViewById(R.id.tv_order_type)
        private val imgOrderType: ImageView = itemView.findViewById(R.id.img_order_type)

        fun bind(orderType: OrderTypeBean, isSelected: Boolean) {
            tvorderType.text = orderType.name
            // Each branch sets every styled property because holders are recycled, and a property
            // left unset would keep the other state's look. INVISIBLE rather than GONE keeps the
            // image's space, so row height stays the same when selection changes.
            if (isSelected) {
                tvorderType.setTextColor(ContextCompat.getColor(itemView.context, R.color.orange))
                tvorderType.paint.isFakeBoldText = true
                tvorderType.textSize = 18f
                imgOrderType.setImageResource(R.drawable.my_order_types_line_ic)
                imgOrderType.visibility = View.VISIBLE
            } else {
                tvorderType.setTextColor(ContextCompat.getColor(itemView.context, R.color.gray_999))
                tvorderType.paint.isFakeBoldText = false
                tvorderType.textSize = 16f
                imgOrderType.visibility = View.INVISIBLE
            }
        }
    }
}
