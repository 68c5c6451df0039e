/*
 * Fills item_order_product rows from OrderProductBean items, with a new ViewHolder for each
 * onCreateViewHolder call. Binding sets name and spec, formats the price with
 * TextFormatUtils.formatSimplePrice, and shows the quantity as "x" plus the count. It then loads
 * the image with rounded corners through Glide and decides price visibility from orderTypeText.
 * For the 提货单 type the price view becomes GONE, so unlike INVISIBLE it gives up its space in the
 * row.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.bean.OrderProductBean
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.utils.TextFormatUtils

/**
 * 订单商品列表适配器
 */
class OrderProductAdapter(context: Context) : AppAdapter<OrderProductBean>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderProductAdapter.ViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppAdapter<OrderProductBean>.AppViewHolder(R.layout.item_order_product) {
        /**
         * Looked up lazily on first use, and a null result turns the matching bind step into a
         * no-op.
         */
        private val ivProductImage: ImageView? by lazy { findViewById(R.id.iv_product_image) }
        private val tvProductName: TextView? by lazy { findViewById(R.id.tv_product_name) }
        private val tvProductSpec: TextView? by lazy { findViewById(R.id.tv_product_spec) }
        private val tvProductPrice: TextView? by lazy { findViewById(R.id.tv_product_price) }
        private val tvProductQuantity: TextView? by lazy { findViewById(R.id.tv_product_quantity) }

        override fun onBindView(position: Int) {
            val product = getItem(position)
            
            // 设置商品名称
            tvProductName?.text = product.name
            
            // 设置规格
            tvProductSpec?.text = product.getFormattedSpecification()
            
            // 获取订单类型
            val orderType = product.orderTypeText
            // Logs the raw price next to the order type that later decides whether that price is
            // shown.
            Log.d("OrderProductAdapter", "商品: ${product.name}, 价格: ${product.price}, 订单类型: $orderType")
            
            // 设置价格，使用TextFormatUtils格式化
            tvProductPrice?.text = TextFormatUtils.formatSimplePrice(product.price)
            
            // 设置数量
            tvProductQuantity?.text = "x${product.quantity}"
            
            // 加载商品图片
            ivProductImage?.let {
                if (product.imageUrl.isNotEmpty()) {
                    GlideApp.with(context)
                        .load(product.imageUrl)
                        .transform(MultiTransformation(RoundedCorners(context.resources.getDimension(com.hjq.base.R.dimen.dp_6).toInt())))
                        .into(it) // 使用圆角
                } else {
                    // Clearing cancels any load left from the item this recycled holder showed
                    // before, so a stale image cannot arrive later.
                    GlideApp.with(context).clear(it)
                    it.setImageDrawable(null)
                }
            }
            
            // 如果是提货单，隐藏价格
            if (orderType == "提货单") {
                Log.d("OrderProductAdapter", "隐藏价格 - 提货单")
                tvProductPrice?.visibility = View.GONE
            } else {
                // The text read here is already the formatted price, since it was set before this
                // branch runs.
                Log.d("OrderProductAdapter", "显示价格 - 非提货单，价格文本: ${tvProductPrice?.text}")
                // Resetting to VISIBLE is needed because a recycled holder may still be hidden
                // from an earlier 提货单 item.
                tvProductPrice?.visibility = View.VISIBLE
            }
        }
    }
}
