/*
 * Binds delivered orders into rows with order details, a nested product list and an
 * expand/collapse toggle. Each holder creates one OrderProductAdapter on its first bind and reuses
 * it, giving it either all products or the first three. Expand state lives on the bean: a toggle
 * click flips isExpanded and rebinds that row, which recomputes the shown products, the toggle
 * text and the icon rotation. Row taps, including taps released over the nested list, go to the
 * order click callback.
 */
package com.quavobex.taole.ui.adapter

import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.bean.DeliveredOrderBean
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 已发货订单列表适配器.
 */
class DeliveredOrderAdapter(context: Context) : AppAdapter<DeliveredOrderBean>(context) {

    private var onOrderClickListener: ((DeliveredOrderBean) -> Unit)? = null
    private var onSelectionChangedListener: (() -> Unit)? = null

    fun setOnSelectionChangedListener(listener: () -> Unit) {
        onSelectionChangedListener = listener
    }

    /**
     * Registers the callback that receives the bound order when its row is tapped.
     */
    fun setOnOrderClickListener(listener: (DeliveredOrderBean) -> Unit) {
        onOrderClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_delivered_order) {
        /**
         * Views are looked up as nullable, so each bind step below is skipped for any view the
         * layout lacks.
         */
        private val tvOrderNumber: TextView? = findViewById(R.id.tv_order_number)
        private val tvOrderStatusText: TextView? = findViewById(R.id.tv_order_status_text)
        private val tvAddress: TextView? = findViewById(R.id.tv_address)
        private val tvContact: TextView? = findViewById(R.id.tv_contact)
        private val rvOrderItems: RecyclerView? = findViewById(R.id.rv_order_items)
        private val tvDeliveryTime: TextView? = findViewById(R.id.tv_delivery_time)
        private val tvItemCount: TextView? = findViewById(R.id.tv_item_count)
        private val tvShippingFee: TextView? = findViewById(R.id.tv_shipping_fee)
        private val expandButton: LinearLayout? = findViewById(R.id.tv_expand_button)
        private val expandText: TextView? = findViewById(R.id.tv_expand_text)
        private val expandIcon: ImageView? = findViewById(R.id.iv_expand_icon)
        private var orderProductAdapter: OrderProductAdapter? = null

        override fun onBindView(position: Int) {
            val item = getItem(position)

            // 绑定订单基本信息
            tvOrderNumber?.text = item.orderNumber
            tvOrderStatusText?.text = item.status
            tvAddress?.text = item.address
            tvContact?.text = item.contact + "  " + item.phone
            tvDeliveryTime?.text = formatDeliveryTime(item.deliveryTime)
            tvItemCount?.text = item.totalCount.toString()
            tvShippingFee?.text = "配送费：¥${item.deliveryFee}"

            // 设置商品列表
            if (orderProductAdapter == null) {
                // Runs only on this holder's first bind; later binds reuse the same adapter and
                // touch listener and only swap the data.
                orderProductAdapter = OrderProductAdapter(context)
                rvOrderItems?.layoutManager = LinearLayoutManager(context)
                rvOrderItems?.adapter = orderProductAdapter
                
                // 添加触摸监听，让RecyclerView的触摸事件也能触发整体的点击
                rvOrderItems?.setOnTouchListener { _, event ->
                    if (event.action == android.view.MotionEvent.ACTION_UP) {
                        // Forwarding ACTION_UP makes a tap on the product list fire the row's
                        // click listener, which the nested list would otherwise consume.
                        itemView.performClick()
                    }
                    // 返回false让RecyclerView继续处理滑动等事件
                    false
                }
            }

            // 根据展开状态显示商品
            val itemsToShow = when {
                // Example: 5 products with shouldCollapse true show the first 3 while collapsed
                // and all 5 once expanded; with shouldCollapse false all 5 are shown.
                item.isExpanded -> item.items
                item.shouldCollapse && item.items.size > 3 -> item.items.take(3)
                else -> item.items
            }

            orderProductAdapter?.setData(itemsToShow.toMutableList())

            // 更新展开按钮状态：只有收起模式且商品超过3件时才显示
            if (item.shouldCollapse && item.items.size > 3) {
                expandButton?.visibility = View.VISIBLE

                // 设置展开按钮文本和图标
                val newText = if (item.isExpanded) {
                    "收起"
                } else {
                    "展开(共${item.totalCount}件商品)"
                }

                expandText?.text = newText

                // 添加旋转动画
                val targetRotation = if (item.isExpanded) 180f else 0f
                // Starting from the view's current angle lets a recycled view animate from where
                // it was left, and an unchanged state skips the animation so plain rebinds don't
                // replay it.
                val currentRotation = expandIcon?.rotation ?: 0f

                if (currentRotation != targetRotation) {
                    val animator = ObjectAnimator.ofFloat(expandIcon, "rotation", currentRotation, targetRotation)
                    animator.duration = 200
                    animator.start()
                }

                // Reset on every bind so the listener carries the position of the order now bound.
                expandButton?.setOnClickListener {
                    onExpandClick(position)
                }
            } else {
                expandButton?.visibility = View.GONE
            }

            // 设置点击监听
            itemView.setOnClickListener {
                onOrderClickListener?.invoke(item)
            }
        }
    }

    /**
     * 展开/收起商品列表.
     */
    @SingleClick
    private fun onExpandClick(position: Int) {
        // The flag lives on the bean, not the holder, so it survives recycling; notifyItemChanged
        // reruns onBindView for this row to apply it.
        val item = getItem(position)
        item.isExpanded = !item.isExpanded
        notifyItemChanged(position)
    }

    /**
     * 格式化配送时间为 yyyy.MM.dd 格式
     */
    private fun formatDeliveryTime(deliveryTime: String): String {
        return try {
            // 尝试多种日期格式解析
            val formats = arrayOf(
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm",
                "yyyy-MM-dd",
                "yyyy/MM/dd HH:mm:ss",
                "yyyy/MM/dd HH:mm",
                "yyyy/MM/dd"
            )
            
            val outputFormat = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
            
            // Patterns are tried in order and the first that parses wins; parse reads from the
            // start, so a time without seconds fails the first pattern and is taken by the second.
            // A successful parse is rendered as yyyy.MM.dd; if none parse, the input is returned
            // unchanged.
            for (format in formats) {
                try {
                    val inputFormat = SimpleDateFormat(format, Locale.getDefault())
                    val date = inputFormat.parse(deliveryTime)
                    return outputFormat.format(date!!)
                } catch (e: Exception) {
                    // 继续尝试下一个格式
                }
            }
            
            // 如果所有格式都失败，返回原始字符串
            deliveryTime
        } catch (e: Exception) {
            // 出现异常时返回原始字符串
            deliveryTime
        }
    }

    /**
     * 设置所有项目的选中状态.
     */
    fun updateAllItemsSelection(isSelected: Boolean) {
        // Marks every order, then refreshes the whole list once rather than per item; on an empty
        // list only the refresh happens.
        for (i in 0 until getCount()) {
            val item = getItem(i)
            item.isSelected = isSelected
        }
        notifyDataSetChanged()
    }
}
