/*
 * Backs a row of category tabs, one per CategoryItem, where each tab shows either a text label or
 * a picture. The ViewHolder decides what to show from the item's name and isSelected flag. Tab
 * taps go to one listener, registered through setOnCategoryClickListener, which receives the
 * tapped row's position.
 */
package com.quavobex.taole.ui.adapter.home

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.ui.adapter.CategoryItem

class PointsMalRedemptionHistoryAdapter(context: Context) : AppAdapter<CategoryItem>(context) {

    /**
     * Receives the adapter position of a tapped tab; while it is null, taps do nothing.
     */
    private var onCategoryClickListener: ((Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
            return ViewHolder()
    }

    /**
     * Replaces any listener set before; tabs bound earlier also use the new one, because the click
     * handler reads this field when the tap happens.
     */
    fun setOnCategoryClickListener(listener: (Int) -> Unit) {
        onCategoryClickListener = listener
    }

    inner class ViewHolder : AppViewHolder(R.layout.points_mall_redemption_history_item) {
        // 分类标签视图
        private val categoryTextView: ShapeTextView? by lazy {
            findViewById<ShapeTextView>(R.id.tv_category)
        }

        // 分类图片视图
        private val categoryImageView: ImageView? by lazy {
            findViewById<ImageView>(R.id.tv_category_image)
        }

        /**
         * A selected tab shows only its picture and an unselected tab shows only its text, so
         * exactly one of the two views is visible after binding.
         */
        override fun onBindView(position: Int) {
            val item = getItem(position)
            val tag = categoryTextView
            if (null != tag) {
                // Only the exact name "积分换物" picks integral_exchange_for_goods_type_ic, and every
                // other name picks exchange_items_for_points_ic.
                if (item.name == "积分换物") {
                    // The label text is filled in even while hidden, so an unselected bind of this
                    // holder shows the right name.
                    tag.text = item.name
                    tag.visibility = View.GONE
                    categoryImageView?.visibility = View.VISIBLE

                    if (null != categoryImageView) {
                        if (item.isSelected) {
                            tag.visibility = View.GONE
                            categoryImageView?.visibility = View.VISIBLE
                            categoryImageView?.setImageResource(R.drawable.integral_exchange_for_goods_type_ic)
                            tag.visibility = View.GONE
                            categoryImageView?.visibility = View.VISIBLE
                        } else {
                            // Unselected: the text label replaces the picture.
                            tag.visibility = View.VISIBLE
                            categoryImageView?.visibility = View.GONE
                        }
                    }
                } else {
                    tag.text = item.name
                    tag.visibility = View.GONE
                    categoryImageView?.visibility = View.VISIBLE

                    if (null != categoryImageView) {
                        if (item.isSelected) {
                            tag.visibility = View.GONE
                            categoryImageView?.visibility = View.VISIBLE
                            categoryImageView?.setImageResource(R.drawable.exchange_items_for_points_ic)
                            tag.visibility = View.GONE
                            categoryImageView?.visibility = View.VISIBLE
                        } else {
                            tag.visibility = View.VISIBLE
                            categoryImageView?.visibility = View.GONE
                        }
                    }
                }

            }

            // 设置点击事件
            getItemView().setOnClickListener {
                // The position is the index captured at bind time, so the listener gets the row
                // index as it was when this view was last bound.
                onCategoryClickListener?.invoke(position)
            }
        }
    }
}
