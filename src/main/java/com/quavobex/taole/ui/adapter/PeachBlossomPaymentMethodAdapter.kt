/*
 * Shows payment methods in a RecyclerView, marks one as selected, and gives the item with id 1 a
 * balance label plus a separate peach blossom toggle. The host sets two callbacks. Row clicks go
 * to the item listener. Taps on the peach blossom area flip the item's own flag, redraw the row
 * and then report the new value. Selection state lives on the PaymentMethodItem objects, so each
 * bind reads it back from the data.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hjq.shape.layout.ShapeLinearLayout
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.ui.model.PaymentMethodItem

/**
 * 支付方式适配器
 * 支持显示余额、桃花支付等特殊项
 */
class PeachBlossomPaymentMethodAdapter(context: Context) : AppAdapter<PaymentMethodItem>(context) {

    /**
     * Null until setOnItemClickListener is called, so clicks before that are ignored.
     */
    private var onItemClickListener: ((PaymentMethodItem, Int) -> Unit)? = null
    /**
     * Receives the item, its position and the flag value after the toggle.
     */
    private var onPeachBlossomSelectedListener: ((PaymentMethodItem, Int, Boolean) -> Unit)? = null

    /**
     * 设置点击监听
     */
    fun setOnItemClickListener(listener: (PaymentMethodItem, Int) -> Unit) {
        onItemClickListener = listener
    }

    /**
     * 设置桃花支付选中监听
     */
    fun setOnPeachBlossomSelectedListener(listener: (PaymentMethodItem, Int, Boolean) -> Unit) {
        onPeachBlossomSelectedListener = listener
    }

    /**
     * 更新选中状态
     */
    fun updateSelectedPosition(selectedPosition: Int) {
        // Exactly one item ends up selected when selectedPosition is in range, while a value such
        // as -1 clears every item.
        data.forEachIndexed { index, item ->
            item.isSelected = index == selectedPosition
        }
        // A full refresh is used because any row's check icon may have changed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Every row uses the same layout, so viewType is not consulted.
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_payment_method_peach_blossom) {

        /**
         * Each view is looked up on first use and stays null if the layout lacks that id.
         */
        private val layoutPaymentMethod: ShapeLinearLayout? by lazy { findViewById(R.id.layout_payment_method) }
        private val ivPaymentIcon: ImageView? by lazy { findViewById(R.id.iv_payment_icon) }
        private val tvPaymentName: TextView? by lazy { findViewById(R.id.tv_payment_name) }
        private val ivSelected: ImageView? by lazy { findViewById(R.id.iv_selected) }

        // 桃花支付相关
        private val ivPeachBlossomSelected: ImageView? by lazy { findViewById(R.id.iv_peach_blossom_selected) }
        private val layoutBalanceInfo: FrameLayout? by lazy { findViewById(R.id.layout_balance_info) }
        private val flPeachBlossomBalance: FrameLayout? by lazy { findViewById(R.id.fl_peach_blossom) }
        private val tvPeachBlossomBalance: TextView? by lazy { findViewById(R.id.tv_peach_blossom_balance) }

        /**
         * Listeners are attached once per holder and read adapterPosition at click time, because a
         * recycled holder shows different items over its life.
         */
        init {
            // 整个项目的点击事件
            layoutPaymentMethod?.setOnClickListener {
                val position = adapterPosition
                // NO_POSITION occurs while the row is being removed or a layout is pending, so the
                // click is dropped.
                if (position != RecyclerView.NO_POSITION) {
                    onItemClickListener?.invoke(getItem(position), position)
                }
            }

            // 桃花支付区域的点击事件
            flPeachBlossomBalance?.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    val item = getItem(position)
                    // 切换选中状态
                    item.isPeachBlossomSelected = !item.isPeachBlossomSelected
                    updatePeachBlossomUI(item)
                    // 通知监听器
                    notifyItemChanged(position)
                    // The listener gets the flipped value: a flag that was false is passed as
                    // true.
                    onPeachBlossomSelectedListener?.invoke(item, position, item.isPeachBlossomSelected)
                }
            }
        }

        override fun onBindView(position: Int) {
            val item = getItem(position)

            // 设置支付方式图标
            ivPaymentIcon?.setImageResource(item.iconRes)

            // 设置选中状态
            ivSelected?.setImageResource(
                if (item.isSelected) R.drawable.payment_dialog_select_ic
                else R.drawable.payment_dialog_unselect_ic
            )

            // 当前支付id==1 代表是余额支付
            if(item.id == 1){
                // Only a balance whose toInt() is above zero is shown as is; a null or
                // non-positive balance shows 0.
                if(item.balance != null && item.balance.toInt() > 0){
                    tvPaymentName?.text = "余额支付（剩余${item.balance}个）"
                }else{
                    tvPaymentName?.text = "余额支付（剩余0个）"
                }
                // 显示余额信息区域
                layoutBalanceInfo?.visibility = View.VISIBLE
                // Only the id 1 row shows the peach blossom area, so only it refreshes that text
                // and icon.
                updatePeachBlossomUI(item)
            }else{
                // Other rows hide the balance block, so their peach blossom views are left as they
                // were.
                tvPaymentName?.text = item.name
                // 隐藏余额信息区域
                layoutBalanceInfo?.visibility = View.GONE
            }
        }

        /**
         * 更新桃花支付UI
         */
        private fun updatePeachBlossomUI(item: PaymentMethodItem) {
            // 更新标题
            tvPeachBlossomBalance?.text = "桃花支付（剩余${item.freeCurrency}个）"

            // 更新选中状态
            ivPeachBlossomSelected?.setImageResource(
                if (item.isPeachBlossomSelected) R.drawable.payment_dialog_select_ic
                else R.drawable.payment_dialog_unselect_ic
            )
        }
    }
}
