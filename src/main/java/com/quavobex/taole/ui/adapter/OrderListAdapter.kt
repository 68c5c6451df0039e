/*
 * Binds each order Bean from ShowOrderListApi into one list row, showing the order number, a
 * status label, time, total price, item count and a summary of the first commodity.
 * onCreateViewHolder always returns a new ViewHolder, and onBindView fills it for a position. Row
 * clicks and detail-button clicks are passed to whatever OnOrderClickListener was last given to
 * setOnOrderClickListener. Because holders are reused, each bind rewrites every field, visibility
 * and click handler so nothing from a previous order remains.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.http.api.orders.ShowOrderListApi

/**
 * desc   : 订单列表适配器
 */
class OrderListAdapter(context: Context) : AppAdapter<ShowOrderListApi.Bean>(context) {

    /**
     * Stays null until set; while null, clicks only write a log line.
     */
    private var onOrderClickListener: OnOrderClickListener? = null

    fun setOnOrderClickListener(listener: OnOrderClickListener?) {
        onOrderClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    /**
     * Each child view is looked up once per holder, on first use. The result is nullable, so an id
     * missing from the layout makes the matching update a no-op instead of a crash.
     */
    inner class ViewHolder : AppViewHolder(R.layout.order_list_item) {
        private val tvOrderNumber: TextView? by lazy { findViewById<TextView>(R.id.tv_order_number) }
        private val tvOrderStatus: TextView? by lazy { findViewById<TextView>(R.id.tv_order_status) }
        private val ivCommodityImage: ImageView? by lazy { findViewById<ImageView>(R.id.iv_commodity_image) }
        private val tvCommodityName: TextView? by lazy { findViewById<TextView>(R.id.tv_commodity_name) }
        private val tvCommoditySpec: TextView? by lazy { findViewById<TextView>(R.id.tv_commodity_spec) }
        private val tvCommodityCount: TextView? by lazy { findViewById<TextView>(R.id.tv_commodity_count) }
        private val tvTotalPrice: TextView? by lazy { findViewById<TextView>(R.id.tv_total_price) }
        private val tvOrderTime: TextView? by lazy { findViewById<TextView>(R.id.tv_order_time) }
        private val btnViewDetail: ShapeTextView? by lazy { findViewById<ShapeTextView>(R.id.btn_view_detail) }
        private val tvMoreCommodity: TextView? by lazy { findViewById<TextView>(R.id.tv_more_commodity) }

        override fun onBindView(position: Int) {
            // If there is no item at this position, the row keeps whatever it showed before.
            val item = getItem(position) ?: return
            Log.d("OrderListAdapter", "绑定订单数据: 订单号=${item.id}, 总价=${item.total_price}")

            // 设置订单号
            tvOrderNumber?.text = "订单号: ${item.id ?: ""}"

            // 设置订单状态
            val statusText = when (item.state) {
                // Numeric state codes map to fixed labels, so a state of 3 shows "已完成". Any other
                // value, including null, falls to "未知状态".
                1 -> "待发货"
                2 -> "已发货"
                3 -> "已完成"
                4 -> "已取消"
                else -> "未知状态"
            }
            tvOrderStatus?.text = statusText

            // 设置下单时间
            tvOrderTime?.text = item.order_time ?: ""

            // 设置总价
            tvTotalPrice?.text = "¥${item.total_price ?: 0.0}"

            // 设置商品总数
            val totalCommodityCount = item.totalCommodityCount
            // This uses the Bean's totalCommodityCount, so 5 renders as "共5件商品".
            tvCommodityCount?.text = "共${totalCommodityCount}件商品"

            // 显示第一个商品信息
            val firstCommodity = item.commodity_msg?.firstOrNull()
            // The row shows only the first entry of commodity_msg. A null or empty list takes the
            // fallback branch.
            if (firstCommodity != null) {
                // 设置商品名称
                tvCommodityName?.text = firstCommodity.sku?.commodity?.name ?: "未知商品"

                // 设置商品规格
                tvCommoditySpec?.text = firstCommodity.sku?.formattedSpecification ?: ""

                // 设置商品图片（这里使用占位图）
                ivCommodityImage?.setImageResource(R.drawable.placeholder_image)

                // 显示更多商品标识
                val commodityCount = item.commodity_msg?.size ?: 0
                // This counts commodity_msg entries, not quantities, so three entries show
                // "等3件商品". Visibility is set in both branches because the view may still be
                // visible from a previous order.
                if (commodityCount > 1) {
                    tvMoreCommodity?.visibility = View.VISIBLE
                    tvMoreCommodity?.text = "等${commodityCount}件商品"
                } else {
                    tvMoreCommodity?.visibility = View.GONE
                }
            } else {
                // 如果没有商品信息，显示默认文本
                tvCommodityName?.text = "暂无商品信息"
                // The spec is cleared explicitly so a reused row does not keep the previous
                // order's spec.
                tvCommoditySpec?.text = ""
                ivCommodityImage?.setImageResource(R.drawable.placeholder_image)
                tvMoreCommodity?.visibility = View.GONE
            }

            // 查看详情按钮点击事件
            btnViewDetail?.setOnClickListener {
                Log.d("OrderListAdapter", "点击查看详情按钮: 订单号=${item.id}")
                onOrderClickListener?.onViewDetailClick(item)
            }

            // 整个订单项的点击事件
            itemView.setOnClickListener {
                Log.d("OrderListAdapter", "点击订单条目: 订单号=${item.id}")
                onOrderClickListener?.onOrderClick(item)
            }

        }
    }

    /**
     * onOrderClick fires for a tap anywhere on the row, and onViewDetailClick fires only for the
     * detail button.
     */
    interface OnOrderClickListener {
        fun onOrderClick(order: ShowOrderListApi.Bean)
        fun onViewDetailClick(order: ShowOrderListApi.Bean)
    }
}
