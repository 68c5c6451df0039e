/*
 * Shows a list of CategoryItem entries, each as either a text label or, for two particular names,
 * an image in place of the text, styled by the item's isSelected flag. Each bind also sends that
 * item's tap to one shared listener as a position index. onBindView picks one of three branches
 * from the item name. Each branch sets the visibility of both the text view and the image view, so
 * a reused holder never keeps the previous item's layout. Views are looked up lazily and may be
 * null, and every access is null-safe.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter

/**
 * 首页分类适配器
 */
class MainCategoryAdapter(context: Context) : AppAdapter<CategoryItem>(context) {
    
    /**
     * Holds one callback for all rows, which receives the tapped position. It stays null until a
     * listener is set, so taps before then do nothing, and a later call replaces the earlier
     * listener.
     */
    private var onCategoryClickListener: ((Int) -> Unit)? = null
    
    fun setOnCategoryClickListener(listener: (Int) -> Unit) {
        onCategoryClickListener = listener
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }
    
    inner class ViewHolder : AppViewHolder(R.layout.home_sub_category_item) {
        
        private val categoryTextView: ShapeTextView? by lazy {
            findViewById(R.id.tv_category)
        }
        
        private val categoryImageView: ImageView? by lazy {
            findViewById(R.id.tv_category_image)
        }
        
        override fun onBindView(position: Int) {
            val categoryItem = getItem(position)
            
            // 设置分类名称或图片
            categoryTextView?.apply {
                // 重置背景
                background=null
                // The background is cleared before branching because a reused holder may still
                // show the selected background of the item it last displayed.
                this.setBackgroundColor(Color.TRANSPARENT)
                
                // The name match is exact. This name hides the text and shows an image, and
                // isSelected picks one of two drawables.
                if (categoryItem.name == "桃乐赏") {
                    // 隐藏现有控件
                    visibility = View.GONE
                    
                    // 显示桃乐赏图片
                    categoryImageView?.apply {
                        visibility = View.VISIBLE
                     
                        // The selected drawable has no padding. Padding is set to zero explicitly
                        // because this holder may earlier have bound the unselected state with
                        // dp_4 padding.
                        if (categoryItem.isSelected) {
                            // 选中状态使用tl_bg图片
                            setImageResource(R.drawable.category_item_select_tl_bg_ic)
                            scaleType = ImageView.ScaleType.CENTER_INSIDE
                            adjustViewBounds = true
                            setPadding(0, 0, 0, 0)
                        } else {
                            // 未选中状态使用unselect_tl_bg图片
                            setImageResource(R.drawable.category_item_unselect_tl_bg_ic)
                            scaleType = ImageView.ScaleType.CENTER_INSIDE
                            adjustViewBounds = true
                            // The unselected image gets dp_4 padding on every side, so it draws
                            // inside a smaller area than the selected one.
                            val padding = this@MainCategoryAdapter.context.resources.getDimensionPixelSize(R.dimen.dp_4)
                            setPadding(padding, padding, padding, padding)
                        }
                    }
                    
                } else if (categoryItem.name == "爆爆桃") {
                    // 隐藏现有控件
                    visibility = View.GONE
                    
                    // 显示爆爆桃图片
                    categoryImageView?.apply {
                        // This name always shows the same drawable whatever isSelected is, with
                        // dp_2 padding.
                        visibility = View.VISIBLE
                        
                        setImageResource(R.drawable.category_item_select_bbt_bg_ic)
                        scaleType = ImageView.ScaleType.CENTER_INSIDE
                        adjustViewBounds = true
                        val padding = this@MainCategoryAdapter.context.resources.getDimensionPixelSize(R.dimen.dp_2)
                        setPadding(padding, padding, padding, padding)
                    }
                } else {
                    // 显示现有控件
                    visibility = View.VISIBLE
                    
                    // 隐藏图片控件
                    categoryImageView?.visibility = View.GONE
                    
                    // 设置文本内容
                    setText(categoryItem.name)
                    
                    // 根据选中状态设置样式
                    if (categoryItem.isSelected) {
                        // Plain categories show their name. Selected items get a background
                        // drawable and the selected text colour. Unselected items have the
                        // background removed and use the unselected colour.
                        setBackgroundResource(R.drawable.category_item_select_bg_ic)
                        setTextColor(ContextCompat.getColor(this@MainCategoryAdapter.context, R.color.category_main_selected_text))
                    } else {
                        // 未选中状态：无背景
                        background=null
                        setTextColor(ContextCompat.getColor(this@MainCategoryAdapter.context, R.color.category_main_unselected_text))
                    }
                }
                
                // 强制重新布局和绘制
                invalidate()
                // Redraw and relayout are requested after the text, background or visibility
                // changes.
                requestLayout()
            }
            
            // 设置点击事件
            itemView.setOnClickListener {
                // The listener gets the position captured when this holder was last bound, not a
                // value looked up at the time of the tap.
                onCategoryClickListener?.invoke(position)
            }
        }
    }
}
