/*
 * Shows category tabs as rows of item_daily_tasks_type and styles each row from its
 * CategoryItem.isSelected flag. Taps are passed on as a position to a single listener set through
 * setOnCategoryClickListener. The adapter never changes isSelected itself, so the highlighted tab
 * only moves when the items are updated and rebound.
 */
package com.quavobex.taole.ui.adapter.user

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.ui.adapter.CategoryItem

class DailyTasksTypeAdapter(private val context: Context) : AppAdapter<CategoryItem>(context) {
    /**
     * This is null until it is set, and taps do nothing before then; setting it again replaces the
     * earlier listener.
     */
    private var onCategoryClickListener: ((Int) -> Unit)? = null

    fun setOnCategoryClickListener(listener: (Int) -> Unit) {
        this.onCategoryClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppAdapter<CategoryItem>.AppViewHolder(R.layout.item_daily_tasks_type) {
        //栏目标题
        private val tvTitle: ShapeTextView? by lazy { findViewById(R.id.tv_category) }

        override fun onBindView(position: Int) {
            val item = getItem(position)
            tvTitle?.text = item.name //显示标题
            // 根据 isSelected 设置背景和字体
            if (item.isSelected) {
                itemView.setBackgroundResource(R.drawable.daily_tasks_type_ckeck_ic)
                tvTitle?.textSize = 16f
                tvTitle?.setTextColor(Color.parseColor("#FFFFFF"))
            } else {
                itemView.setBackgroundResource(R.drawable.market_product_type_unckeck_ic)
                tvTitle?.textSize = 16f
                tvTitle?.setTextColor(Color.parseColor("#333333"))
            }

            // Each bind sets a new click listener, which replaces the old one and reports the
            // position this row was bound at.
            itemView.setOnClickListener {
                onCategoryClickListener?.invoke(position)
            }
        }
    }
}
