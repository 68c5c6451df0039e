/*
 * Renders second-level category chips from CategoryItem rows and reports taps by position. Each
 * bind sets the name, then rebuilds the chip's rounded background and text colour from isSelected.
 * A selection change therefore appears only after the caller updates the items and the rows are
 * bound again. A tap passes the bound position to the callback registered through
 * setOnCategoryClickListener.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter

/**
 * core 二级分类适配器
 */
class SubCategoryAdapter(context: Context) :
    AppAdapter<CategoryItem>(context) {
    
    /**
     * Null until set; taps before registration are ignored.
     */
    private var onCategoryClickListener: ((Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder()
    }
    
    fun setOnCategoryClickListener(listener: (Int) -> Unit) {
        this.onCategoryClickListener = listener
    }

    inner class ViewHolder : AppViewHolder(R.layout.home_sub_category_item) {

        private val categoryTextView: ShapeTextView? by lazy { findViewById(R.id.tv_category) }

        override fun onBindView(position: Int) {
            val item = getItem(position)
            
            // 设置分类名称
            categoryTextView?.text = item.name
            
            // 设置选中状态的样式
            categoryTextView?.let { textView ->
                Log.d("SubCategory", "设置样式 - 位置: $position, 名称: ${item.name}, 选中: ${item.isSelected}")
                
                // Both branches set background and text colour, since a recycled holder would
                // otherwise keep the previous row's styling.
                if (item.isSelected) {
                    // 选中状态
                    textView.shapeDrawableBuilder
                        .setSolidColor(ContextCompat.getColor(context, R.color.category_sub_selected_bg))
                        .setRadius(16f)
                        .intoBackground()

                    textView.setTextColor(ContextCompat.getColor(context, R.color.category_sub_selected_text))
                    Log.d("SubCategory", "设置选中样式: ${item.name}")
                } else {
                    // 未选中状态
                    textView.shapeDrawableBuilder
                        .setSolidColor(ContextCompat.getColor(context, R.color.category_sub_unselected_bg))
                        .setRadius(16f)
                        .intoBackground()

                    textView.setTextColor(ContextCompat.getColor(context, R.color.category_sub_unselected_text))
                    Log.d("SubCategory", "设置未选中样式: ${item.name}")
                }
                // Forces a redraw and a layout pass after the background swap.
                textView.invalidate()
                textView.requestLayout()
            }

            // Captures the position at bind time, so the callback receives the index this row had
            // when it was last bound.
            itemView.setOnClickListener {
                onCategoryClickListener?.invoke(position)
            }
        }
    }
}
