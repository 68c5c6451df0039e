/*
 * Binds CategoryItem entries to tab cells that show either a text label or an image. A selected
 * item shows a drawable chosen by its name, and an unselected item shows its name as text. Clicks
 * pass the bound position to the listener given to setOnCategoryClickListener. The adapter never
 * changes isSelected itself, so the caller has to update the items and refresh the list.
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

/**
 * 顶部列表标签
 */
class PointsMallTypeAdapter(context: Context) : AppAdapter<CategoryItem>(context) {

    /**
     * Holds one listener only; setting a new one replaces the old, and while it is null clicks do
     * nothing.
     */
    private var onCategoryClickListener: ((Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    fun setOnCategoryClickListener(listener: (Int) -> Unit) {
        this.onCategoryClickListener = listener
    }

    inner class ViewHolder : AppViewHolder(R.layout.points_mall_type_item) {

        /**
         * Both views are looked up once, on first use, and are then reused each time the holder is
         * rebound.
         */
        private val categoryTextView by lazy { findViewById<ShapeTextView>(R.id.tv_category) }
        private val categoryImageView by lazy { findViewById<ImageView>(R.id.tv_category_image) }

        override fun onBindView(position: Int) {
            val item = getItem(position)

            // 设置分类名称和样式
            categoryTextView?.let { textView ->
                // 选中时显示图片，未选中时显示文字
                if (item.name=="积分换物"){
                    // Only an exact match on "积分换物" gives this branch's drawable; any other name,
                    // including the second tab, falls to the else branch.
                    textView.text = item.name
                    textView.visibility = View.GONE
                    categoryImageView?.visibility = View.VISIBLE
                    categoryImageView?.let { imageView ->

                        if (item.isSelected) {
                            // When selected, the image replaces the text, so the label is hidden
                            // but still set.
                            textView.visibility = View.GONE
                            categoryImageView?.visibility = View.VISIBLE
                            imageView.setImageResource(R.drawable.integral_exchange_for_goods_type_ic)
                            textView.visibility = View.GONE
                            categoryImageView?.visibility = View.VISIBLE
                        } else {
                            // When unselected, the image is hidden but keeps whatever drawable it
                            // had before, and the name shows as text.
                            textView.visibility = View.VISIBLE
                            categoryImageView?.visibility = View.GONE
                        }
                    }
                }else{
                    // Every other name uses the exchange_items_for_points_ic drawable when
                    // selected.
                    textView.text = item.name
                    textView.visibility = View.GONE
                    categoryImageView?.visibility = View.VISIBLE
                    categoryImageView?.let { imageView ->

                        if (item.isSelected) {
                            textView.visibility = View.GONE
                            categoryImageView?.visibility = View.VISIBLE
                            imageView.setImageResource(R.drawable.exchange_items_for_points_ic)
                            textView.visibility = View.GONE
                            categoryImageView?.visibility = View.VISIBLE
                        } else {
                            textView.visibility = View.VISIBLE
                            categoryImageView?.visibility = View.GONE
                        }
                    }
                }

            }

            // 设置点击事件
            itemView.setOnClickListener {
                // Passes the position captured at this bind, not one looked up when the click
                // happens.
                onCategoryClickListener?.invoke(position)
            }
        }
    }
}
