/*
 * Binds a list of SKU rows showing the specification, stock text, price and an optional
 * struck-through market price, and dims rows without stock. Each bind sets every view's state in
 * both branches, because holders are recycled.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.hjq.shape.layout.ShapeLinearLayout
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.bean.SkuUnitBean

class SkuUnitAdapter(context: Context) : AppAdapter<SkuUnitBean>(context) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.sku_unit_item) {

        /**
         * Views are looked up lazily, once per holder, and used through safe calls since they are
         * nullable.
         */
        private val llSkuContainer: ShapeLinearLayout? by lazy { findViewById(R.id.ll_sku_container) }
        private val tvSpecification: TextView? by lazy { findViewById(R.id.tv_specification) }
        private val tvStockInfo: TextView? by lazy { findViewById(R.id.tv_stock_info) }
        private val tvMarketPrice: TextView? by lazy { findViewById(R.id.tv_market_price) }
        private val tvPrice: TextView? by lazy { findViewById(R.id.tv_price) }

        override fun onBindView(position: Int) {
            val sku = getItem(position)
            
            // 设置规格
            tvSpecification?.text = sku.specification
            
            // 设置库存信息
            tvStockInfo?.text = sku.getStockText()
            // Stock text uses the hint color when in stock and the accent color when not.
            tvStockInfo?.setTextColor(
                if (sku.hasStock) getColor(R.color.common_text_hint_color)
                else getColor(R.color.common_accent_color)
            )
            
            // 设置价格
            tvPrice?.text = sku.getFormattedPrice()
            
            // 设置市场价（如需要）
            if (sku.shouldShowMarketPrice()) {
                tvMarketPrice?.visibility = View.VISIBLE
                tvMarketPrice?.text = sku.getFormattedMarketPrice()
                // ORs the strike-through flag into the existing paint flags, using 0 if the view
                // is null. The flag is not removed in the else branch, where the view is simply
                // hidden.
                tvMarketPrice?.paintFlags = (tvMarketPrice?.paintFlags ?: 0) or Paint.STRIKE_THRU_TEXT_FLAG
            } else {
                tvMarketPrice?.visibility = View.GONE
            }
            
            // 设置库存状态样式
            llSkuContainer?.alpha = if (sku.hasStock) 1.0f else 0.6f
        }
    }
}
