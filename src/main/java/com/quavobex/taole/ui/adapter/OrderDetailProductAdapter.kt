/*
 * Binds each OrderProductBean of an order-detail list into an item_order_detail_product row built
 * by a fresh inner ViewHolder. onBindView takes the item by position, loads its image through
 * Glide with rounded corners, fills name, spec, price and quantity, and last hides the price for
 * the 提货单 order type.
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

/**
 * 订单详情商品列表适配器
 */
class OrderDetailProductAdapter(context: Context) : AppAdapter<OrderProductBean>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppAdapter<OrderProductBean>.AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppAdapter<OrderProductBean>.AppViewHolder(R.layout.item_order_detail_product) {
        /**
         * Each view is found on first access and cached by lazy, and the nullable type lets each
         * bind step skip an id the layout lacks.
         */
        private val ivProductImage: ImageView? by lazy { findViewById(R.id.iv_product_image) }
        private val tvProductName: TextView? by lazy { findViewById(R.id.tv_product_name) }
        private val tvProductSpec: TextView? by lazy { findViewById(R.id.tv_product_spec) }
        private val tvProductPrice: TextView? by lazy { findViewById(R.id.tv_product_price) }
        private val tvProductQuantity: TextView? by lazy { findViewById(R.id.tv_product_quantity) }

        /**
         * The price is shown without trailing zeros, so 12.9 displays as ¥12.9 and 12.0 as ¥12.
         */
        override fun onBindView(position: Int) {
            val product = getItem(position)
            
            // 设置商品图片
            ivProductImage?.let {
                // An empty URL skips the Glide request and clears the image.
                if (product.imageUrl.isNotEmpty()) {
                    GlideApp.with(context)
                        .load(product.imageUrl)
                        .transform(MultiTransformation(RoundedCorners(context.resources.getDimension(com.hjq.base.R.dimen.dp_6).toInt())))
                        .into(it) // 使用圆角
                } else {
                    // Clearing matters because holders are recycled, and a request started for an
                    // earlier item could otherwise still finish into this row.
                    GlideApp.with(context).clear(it)
                    it.setImageDrawable(null)
                }
            }
            
            // 设置商品名称
            tvProductName?.text = product.name
            
            // 设置商品规格
            tvProductSpec?.text = product.getFormattedSpecification()
            
            // 设置商品价格
            tvProductPrice?.text ="¥${product.price.toBigDecimal().stripTrailingZeros().toPlainString()}"
            
            // 设置商品数量
            tvProductQuantity?.text = "×${product.quantity}"

            Log.d("ddddd",""+product.orderTypeText)

            // Both branches set visibility because a recycled holder keeps its last state, and
            // INVISIBLE still reserves the price's space in the row.
            if(product.orderTypeText=="提货单")
                tvProductPrice?.visibility = View.INVISIBLE
            else
                tvProductPrice?.visibility = View.VISIBLE
        }
    }
}
