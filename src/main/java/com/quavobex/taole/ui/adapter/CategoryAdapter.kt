/*
 * Shows product categories as text chips styled by each item's isSelected flag, and forwards taps
 * as row positions. Items come from the AppAdapter base through getItem. Nothing here changes
 * selection, so the caller must update isSelected and refresh the rows for the highlight to move.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.http.api.product.ProductClassificationApi

class CategoryAdapter(context: Context, private val isMainCategory: Boolean = true) : AppAdapter<ProductClassificationApi.Bean>(context) {

    /**
     * The listener receives only the position, so the caller looks up the item itself.
     */
    private var onCategoryClickListener: ((Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    fun setOnCategoryClickListener(listener: (Int) -> Unit) {
        this.onCategoryClickListener = listener
    }

    inner class ViewHolder : AppViewHolder(R.layout.category_item) {

        private val categoryTextView: ShapeTextView? by lazy {
            findViewById(R.id.tv_category)
        }

        override fun onBindView(position: Int) {
            val item = getItem(position)
            categoryTextView?.text = item.name
            // 根据选中状态设置样式
            categoryTextView?.apply {
                // A selected chip gets a white fill with a stroke and text in the accent color. An
                // unselected chip uses one color for both fill and stroke, so its border blends
                // in. Both branches rebuild the background because recycled holders keep their
                // last style.
                if (item.isSelected) {
                    getShapeDrawableBuilder()
                        .setSolidColor(ContextCompat.getColor(this@CategoryAdapter.context, R.color.white))
                        .setStrokeSize(1)
                        .setStrokeColor(ContextCompat.getColor(this@CategoryAdapter.context, R.color.common_color_FFB75B))
                        .intoBackground()
                    setTextColor(ContextCompat.getColor(this@CategoryAdapter.context, R.color.common_color_FFB75B))
                } else {
                    getShapeDrawableBuilder()
                        .setSolidColor(ContextCompat.getColor(this@CategoryAdapter.context, R.color.category_sub_unselected_bg))
                        .setStrokeSize(1)
                        .setStrokeColor(ContextCompat.getColor(this@CategoryAdapter.context, R.color.category_sub_unselected_bg))
                        .intoBackground()
                    setTextColor(ContextCompat.getColor(this@CategoryAdapter.context, R.color.category_sub_unselected_text))
                }
            }
            // 设置点击事件
            itemView.setOnClickListener {
                // Passes the position captured when this row was bound.
                onCategoryClickListener?.invoke(position)
            }
        }
    }
}
