/*
 * Lists payment options with an icon, a name, a selected mark and, when present, a balance line. A
 * tap on a row only reports the item and its position to the listener; the mark changes when the
 * caller calls updateSelectedPosition, which sets isSelected on each item and refreshes all rows.
 * bind reads that flag, so the selection lives on the item objects themselves.
 */
package com.quavobex.taole.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hjq.shape.layout.ShapeLinearLayout
import com.hjq.shape.layout.ShapeRelativeLayout
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.ui.model.PaymentMethodItem

class PaymentMethodAdapter : RecyclerView.Adapter<PaymentMethodAdapter.PaymentMethodViewHolder>() {

    /**
     * Holds the same item objects the caller passed in, so the isSelected changes made by
     * updateSelectedPosition are visible on the caller's items too.
     */
    private val paymentMethods = mutableListOf<PaymentMethodItem>()

    /**
     * Taps are ignored while this is null.
     */
    private var onItemClickListener: ((PaymentMethodItem, Int) -> Unit)? = null

    fun setData(list: List<PaymentMethodItem>) {
        paymentMethods.clear()
        paymentMethods.addAll(list)
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: (PaymentMethodItem, Int) -> Unit) {
        onItemClickListener = listener
    }

    /**
     * Marks only the item at selectedPosition; e.g. for three items and position 1 the flags
     * become false, true, false. A position outside the list, such as -1, clears every mark.
     */
    fun updateSelectedPosition(selectedPosition: Int) {
        paymentMethods.forEachIndexed { index, item ->
            item.isSelected = index == selectedPosition
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentMethodViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_payment_method, parent, false)
        return PaymentMethodViewHolder(view)
    }

    override fun onBindViewHolder(holder: PaymentMethodViewHolder, position: Int) {
        holder.bind(paymentMethods[position], position)
    }

    override fun getItemCount(): Int = paymentMethods.size

    /**
     * Inner so the click handler can read the adapter's list and listener.
     */
    inner class PaymentMethodViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val layoutPaymentMethod: ShapeLinearLayout = itemView.findViewById(R.id.layout_payment_method)
        private val ivPaymentIcon: ImageView = itemView.findViewById(R.id.iv_payment_icon)
        private val tvPaymentName: TextView = itemView.findViewById(R.id.tv_payment_name)
        private val ivSelected: ImageView = itemView.findViewById(R.id.iv_selected)
        private val layoutBalanceInfo: ShapeRelativeLayout = itemView.findViewById(R.id.layout_balance_info)
        private val tvBalance: ShapeTextView = itemView.findViewById(R.id.tv_balance)

        /**
         * The listener is set once per holder, not in each bind, and reads the position at tap
         * time, so a reused holder reports the row it currently shows.
         */
        init {
            // 设置点击监听器
            layoutPaymentMethod.setOnClickListener {
                val currentPosition = adapterPosition
                // NO_POSITION comes back while the holder has no current row, for example during
                // removal, and the tap is dropped.
                if (currentPosition != RecyclerView.NO_POSITION) {
                    onItemClickListener?.invoke(paymentMethods[currentPosition], currentPosition)
                }
            }
        }

        fun bind(paymentItem: PaymentMethodItem, position: Int) {
            // 设置支付图标
            ivPaymentIcon.setImageResource(paymentItem.iconRes)

            // 设置支付方式名称
            tvPaymentName.text = paymentItem.name

            // 设置选中状态
            ivSelected.setImageResource(
                if (paymentItem.isSelected) R.drawable.payment_dialog_select_ic
                else R.drawable.payment_dialog_unselect_ic
            )

            // 显示或隐藏余额信息
            if (paymentItem.balance != null) {
                // Visibility is set in both branches because holders are reused; a balance of 120
                // is shown as "120桃子".
                layoutBalanceInfo.visibility = View.VISIBLE
                tvBalance.text = "${paymentItem.balance}桃子"
            } else {
                layoutBalanceInfo.visibility = View.GONE
            }
        }

    }
}
