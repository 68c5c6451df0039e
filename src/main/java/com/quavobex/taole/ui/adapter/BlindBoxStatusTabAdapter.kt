/*
 * Shows a fixed two-tab strip of blind box statuses, where the selected tab displays only its icon
 * and the others only their text. Selection is held twice, in selectedPosition and in each
 * StatusItem's isSelected flag. setSelectedPosition keeps the two in step and rebinds just the two
 * affected rows. A tap on a row calls that method first, then forwards the item and its position
 * to the registered listener.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hjq.shape.layout.ShapeLinearLayout
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick

/**
 * description: 盲盒状态tab Adapter
 */
class BlindBoxStatusTabAdapter(private val context: Context) : RecyclerView.Adapter<BlindBoxStatusTabAdapter.ViewHolder>() {

    /**
     * isSelected is a var because setSelectedPosition changes it in place on the shared list
     * entries rather than replacing them.
     */
    data class StatusItem(
        val id: Int,
        val text: String,
        val iconRes: Int,
        var isSelected: Boolean = false
    )

    /**
     * The initial flags must agree with selectedPosition: item 0 starts selected, so both point at
     * position 0 before any call.
     */
    private val statusList = listOf(
        StatusItem(0, "未发货", R.drawable.blind_box_unshipped_ic, true),
        StatusItem(1, "已提货", R.drawable.blind_box_delivered_goods_ic, false)
    )

    private var selectedPosition = 0 // 默认选中第一个：未发货

    private var onItemClickListener: ((StatusItem, Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_blind_box_status_tab, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = statusList[position]
        holder.bind(item, position)
    }

    override fun getItemCount(): Int = statusList.size

    fun setSelectedPosition(position: Int) {
        // Out-of-range indexes and re-selecting the current tab are ignored, so tapping the
        // already selected tab rebinds nothing.
        if (position < 0 || position >= statusList.size || position == selectedPosition) {
            return
        }

        val oldPosition = selectedPosition
        statusList[oldPosition].isSelected = false
        // Only the old and new rows are rebound; for example, switching from 0 to 1 clears item 0
        // and refreshes row 0, then sets item 1 and refreshes row 1.
        notifyItemChanged(oldPosition)

        selectedPosition = position
        statusList[selectedPosition].isSelected = true
        notifyItemChanged(selectedPosition)

        Log.d("BlindBoxStatusTabAdapter", "切换到状态: ${statusList[position].text}")
    }

    /**
     * Never fails on an index, because setSelectedPosition only ever stores positions inside the
     * two-item list.
     */
    fun getSelectedItem(): StatusItem = statusList[selectedPosition]

    fun setOnItemClickListener(listener: (StatusItem, Int) -> Unit) {
        this.onItemClickListener = listener
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The item layout's root view must itself be a ShapeLinearLayout, or this cast throws when
         * the holder is created.
         */
        private val container: ShapeLinearLayout = itemView as ShapeLinearLayout
        private val ivStatusIcon: ImageView = itemView.findViewById(R.id.iv_status_icon)
        private val tvStatusText: TextView = itemView.findViewById(R.id.tv_status_text)

        @SingleClick
        fun bind(item: StatusItem, position: Int) {
            // 设置文本和图标
            tvStatusText.text = item.text
            ivStatusIcon.setImageResource(item.iconRes)

            // 根据状态设置UI
            updateItemState(item.isSelected)

            // 设置点击事件
            container.setOnClickListener {
                Log.d("BlindBoxStatusTabAdapter", "点击状态: ${item.text}")
                // position is the value captured at bind time, and the listener is still invoked
                // even when setSelectedPosition returned early for the current tab.
                setSelectedPosition(position)
                onItemClickListener?.invoke(item, position)
            }
        }

        private fun updateItemState(isSelected: Boolean) {
            // Both views are set on every bind because holders are reused, so a recycled row never
            // keeps the previous row's visibility.
            if (isSelected) {
                // 选中状态：显示图标
                ivStatusIcon.visibility = View.VISIBLE
                tvStatusText.visibility = View.GONE
            } else {
                // 未选中状态：显示文本
                ivStatusIcon.visibility = View.GONE
                tvStatusText.visibility = View.VISIBLE
            }
        }
    }
}
