/*
 * Shows one specification group's options as tappable chips, each styled as out of stock, selected
 * or plain, and reports taps on available options to a single listener. It also supplies each
 * position's specValue text through the ContentLengthProvider interface of
 * AdaptiveGridLayoutManager. Selection is not changed here; the listener owner updates the beans
 * and passes data again, as SkuSpecificationGroupAdapter does through setData.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.bean.SkuSpecificationBean
import com.quavobex.taole.utils.AdaptiveGridLayoutManager

/**
 * SKU规格选项列表适配器
 * 用于显示具体的规格选项
 */
class SkuSpecificationOptionAdapter(context: Context) : 
    AppAdapter<SkuSpecificationBean>(context), 
    AdaptiveGridLayoutManager.ContentLengthProvider {

    /**
     * Only one listener is held; setting another replaces it, and null removes it.
     */
    private var onOptionClickListener: OnOptionClickListener? = null

    fun setOnOptionClickListener(listener: OnOptionClickListener?) {
        this.onOptionClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }
    /**
     * Returns the option's specValue, or an empty string for a position at or beyond itemCount,
     * e.g. position 3 when there are 3 options.
     */
    override fun getTextContent(position: Int): String =
        if (position < itemCount) getItem(position).specValue else ""
    inner class ViewHolder : AppViewHolder(R.layout.item_specification_option) {

        /**
         * Both views are looked up lazily, once per holder on first use, and are nullable, so
         * every use goes through a safe call.
         */
        private val tvOption: ShapeTextView? by lazy { findViewById(R.id.tv_specification_option) }
        private val tvBeOutOfStockTag: ShapeTextView? by lazy { findViewById(R.id.tv_be_out_of_stock_tag) }
        
        override fun onBindView(position: Int) {
            val option = getItem(position)
            
            // 设置选项文本
            tvOption?.text = option.getDisplayText()
            
            // 设置样式
            updateOptionStyle(option)
            
            // 设置点击事件
            itemView.setOnClickListener {
                // Captures this bind's option and position. Taps on out-of-stock options do
                // nothing, so an unavailable option cannot be selected through this listener.
                if (option.isAvailable) {
                    onOptionClickListener?.onOptionClick(option,position)
                }
            }
        }
        
        /**
         * Branches are checked in order, so an unavailable option gets the out-of-stock look even
         * if it is marked selected. Each branch sets the fill, stroke, text color and out-of-stock
         * tag visibility, so a recycled holder keeps nothing from its previous option.
         */
        private fun updateOptionStyle(option: SkuSpecificationBean) {
            tvOption?.apply {
                when {
                    !option.isAvailable -> {
                        // 不可购买状态（缺货）
                        shapeDrawableBuilder.run {
                            setSolidColor(ContextCompat.getColor(this@SkuSpecificationOptionAdapter.context, R.color.common_color_F5F5F5))
                            setStrokeColor(ContextCompat.getColor(this@SkuSpecificationOptionAdapter.context, R.color.line_color))
                            setStrokeSize(1)
                            intoBackground()
                        }
                        setTextColor(ContextCompat.getColor(this@SkuSpecificationOptionAdapter.context, R.color.text_light_gray))
                        tvBeOutOfStockTag?.visibility = View.VISIBLE
                    }
                    option.isSelected -> {
                        // 选中状态
                        shapeDrawableBuilder.run {
                            setSolidColor(ContextCompat.getColor(this@SkuSpecificationOptionAdapter.context, R.color.white))
                            setStrokeColor(ContextCompat.getColor(this@SkuSpecificationOptionAdapter.context, R.color.common_color_FFB75B))
                            setStrokeSize(1)
                            intoBackground()
                        }
                        setTextColor(ContextCompat.getColor(this@SkuSpecificationOptionAdapter.context, R.color.common_color_FFB75B))
                        tvBeOutOfStockTag?.visibility = View.GONE
                    }
                    else -> {
                        // 可购买但未选中状态 - 使用淡色主题灰
                        shapeDrawableBuilder.run {
                            // The stroke matches the fill, so the border of an unselected option
                            // blends into its background.
                            setSolidColor(ContextCompat.getColor(this@SkuSpecificationOptionAdapter.context, R.color.common_color_F8F8F8))
                            setStrokeColor(ContextCompat.getColor(this@SkuSpecificationOptionAdapter.context, R.color.common_color_F8F8F8))
                            setStrokeSize(1)
                            intoBackground()
                        }
                        setTextColor(ContextCompat.getColor(this@SkuSpecificationOptionAdapter.context, R.color.common_text_color))
                        tvBeOutOfStockTag?.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * 选项点击回调接口
     */
    interface OnOptionClickListener {
        fun onOptionClick(option: SkuSpecificationBean, position: Int)
    }

}
