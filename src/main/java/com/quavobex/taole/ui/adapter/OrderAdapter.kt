/*
 * Renders each OrderBean as an order card with a nested product list, preset visibility of the
 * view, confirm and delete buttons, and a collapsible product section. Each ViewHolder owns one
 * OrderProductAdapter and refills it on every bind with either all products or only the first,
 * based on the bean's isExpanded and shouldCollapse flags. Tapping the expand row flips isExpanded
 * on the bean itself and rebinds that one item, which refreshes the list and rotates the arrow.
 * Card and button taps are forwarded to the lambdas registered through the setters, and a tap with
 * no lambda set does nothing.
 */
package com.quavobex.taole.ui.adapter

import android.animation.ObjectAnimator
import android.content.Context
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.bean.OrderBean
import com.quavobex.taole.utils.TextFormatUtils

class OrderAdapter(context: Context) : AppAdapter<OrderBean>(context) {
    /**
     * All four callbacks start null and are invoked with ?.invoke, so the adapter works before any
     * setter is called.
     */
    private var onOrderClickListener: ((OrderBean) -> Unit)? = null
    private var onViewOrderClickListener: ((OrderBean) -> Unit)? = null

    private var onConfirmOrderClickListener: ((OrderBean) -> Unit)? = null
    private var onDeleteOrderClickListener: ((OrderBean) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppAdapter<OrderBean>.AppViewHolder(R.layout.item_order) {
        private val tvOrderNumber: TextView? by lazy { findViewById<TextView>(R.id.tv_order_number) }
        private val tvOrderStatus: TextView? by lazy { findViewById<TextView>(R.id.tv_order_status) }
        private val rvProducts: RecyclerView? by lazy { findViewById<RecyclerView>(R.id.rv_products) }
        private val tvProductCount: TextView? by lazy { findViewById<TextView>(R.id.tv_product_count) }
        private val tvTotalPrice: TextView? by lazy { findViewById<TextView>(R.id.tv_total_price) }
        private val tvEstimatedDate: TextView? by lazy { findViewById<TextView>(R.id.tv_estimated_date) }
        private val btnViewOrder: ShapeTextView? by lazy { findViewById<ShapeTextView>(R.id.btn_view_order) }
        private val btnDelOrder: ShapeTextView? by lazy { findViewById<ShapeTextView>(R.id.btn_del_order) }
        private val btnConfirmOrder: ShapeTextView? by lazy { findViewById<ShapeTextView>(R.id.btn_confirm_order) }
        private val expandButton: LinearLayout? by lazy { findViewById<LinearLayout>(R.id.tv_expand_button) }
        private val expandText: TextView? by lazy { findViewById<TextView>(R.id.tv_expand_text) }
        private val expandIcon: ImageView? by lazy { findViewById<ImageView>(R.id.iv_expand_icon) }

        /**
         * Created once per holder and reused across binds, so whatever setData receives fully
         * decides what the nested list shows.
         */
        private val productAdapter = OrderProductAdapter(context)

        init {
            rvProducts?.let { rv ->
                rv.layoutManager = LinearLayoutManager(rv.context)
                rv.adapter = productAdapter

                // Returning false leaves the event to the RecyclerView, so its scrolling still
                // works. Every ACTION_UP also calls performClick on the item view, which runs the
                // order click listener set in onBindView.
                rv.setOnTouchListener { _, event ->
                    // 商品列表区域抬起手指时，也触发整个订单项的点击
                    if (event.action == MotionEvent.ACTION_UP) {
                        getItemView().performClick()
                    }
                    false
                }
            }
        }

        override fun onBindView(position: Int) {
            val bean: OrderBean = getItem(position)

            // 订单编号
            tvOrderNumber?.text = "订单号：" + bean.orderNumber

            // 订单状态
            tvOrderStatus?.text = bean.statusName

            // 商品数量
            tvProductCount?.text = bean.getProductCountText()

            // 总积分
            tvTotalPrice?.text = TextFormatUtils.formatSimplePrice(bean.getFormattedScores())

            //预售提示
            if (bean.isPreSale && bean.estimatedShipDate.isNotEmpty()) {
                tvEstimatedDate?.visibility = View.VISIBLE
                // Visibility is set in both branches because a recycled holder may still show the
                // notice from an earlier order.
                tvEstimatedDate?.text = "当前商品为预售商品，"+bean.estimatedShipDate +"前发货"
            }else{
                tvEstimatedDate?.visibility = View.GONE
            }

            // 处理商品列表展开/折叠
            val displayProducts = if (bean.isExpanded) {
                bean.products
            } else {
                if (bean.shouldCollapse && bean.products.size > 1) {
                    // 只显示第一个商品
                    bean.products.take(1)
                } else {
                    bean.products
                }
            }
            // toMutableList builds a new list, so the product adapter is never handed the bean's
            // own products list.
            productAdapter.setData(displayProducts.toMutableList())

            // 处理展开按钮
            if (bean.shouldCollapse && bean.products.size > 1) {
                expandButton?.visibility = View.VISIBLE
                expandText?.text = if (bean.isExpanded) "收起" else "展开(共${bean.totalCount}件商品)"

                // 添加箭头旋转动画
                val targetRotation = if (bean.isExpanded) {
                    180f
                } else {
                    0f
                }
                // The start angle comes from the view, which may be left over from another order
                // bound to this holder. The animation runs only when it differs from the target,
                // e.g. 0 to 180 over 200 ms on expanding.
                val currentRotation = expandIcon?.rotation ?: 0f

                if (currentRotation != targetRotation) {
                    expandIcon?.let { icon ->
                        val animator = ObjectAnimator.ofFloat(icon, "rotation", currentRotation, targetRotation)
                        animator.duration = 200
                        animator.start()
                    }
                }
            } else {
                expandButton?.visibility = View.GONE
            }

            // 展开/收起按钮点击
            expandButton?.setOnClickListener {
                onExpandClick(position)
            }

            // 控制按钮显示
            btnViewOrder?.visibility = if (bean.shouldShowViewOrderButton()) View.VISIBLE else View.GONE
            btnDelOrder?.visibility = if (bean.shouldDelOrderButton()) View.VISIBLE else View.GONE
            btnConfirmOrder?.visibility = if (bean.shouldConfirmOrderButton()) View.VISIBLE else View.GONE

            // 按钮点击事件
            btnViewOrder?.setOnClickListener {
                onViewOrderClickListener?.invoke(bean)
            }

            btnConfirmOrder?.setOnClickListener {
                onConfirmOrderClickListener?.invoke(bean)
            }

            btnDelOrder?.setOnClickListener {
                onDeleteOrderClickListener?.invoke(bean)
            }

            // 点击item跳转到订单详情
            getItemView().setOnClickListener {
                onOrderClickListener?.invoke(bean)
            }
        }
    }

    @SingleClick
    private fun onExpandClick(position: Int) {
        val bean = getItem(position)
        // The expanded state lives on the bean rather than the holder, so it survives view
        // recycling and is read back by onBindView.
        bean.isExpanded = !bean.isExpanded

        // 使用 notifyItemChanged 更新当前项
        notifyItemChanged(position)

        Log.d("OrderAdapter", "订单${bean.orderNumber}: 展开状态切换为 ${bean.isExpanded}")
    }

    fun setOnOrderClickListener(listener: (OrderBean) -> Unit) {
        onOrderClickListener = listener
    }

    fun setOnViewOrderClickListener(listener: (OrderBean) -> Unit) {
        onViewOrderClickListener = listener
    }

    fun setOnConfirmOrderClickListener(listener: (OrderBean) -> Unit) {
        onConfirmOrderClickListener = listener
    }

    fun setOnDeleteOrderClickListener(listener: (OrderBean) -> Unit) {
        onDeleteOrderClickListener = listener
    }
}
