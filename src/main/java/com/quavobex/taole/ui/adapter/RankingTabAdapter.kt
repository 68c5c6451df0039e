/*
 * Renders a row of tabs in which one index, selectedPosition, is highlighted. A tap or
 * setSelectedPosition changes the index. Both then call notifyItemChanged on the old and new rows,
 * so onBindView restyles only those two. Only a tap calls the click listener, and it does so after
 * the selection has moved. A selected tab gets the accent fill with white text; the others get a
 * white fill with the common text color. Both use radius 50.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter

//排行榜导航tab适配器
class RankingTabAdapter(context: Context) : AppAdapter<RankingTabAdapter.TabItem>(context) {

    /**
     * This stays null until setOnTabClickListener is called. Taps still change the selection
     * without it.
     */
    private var onTabClickListener: ((Int, TabItem) -> Unit)? = null
    /**
     * Starts at 0, so the first tab shows as selected before anything else is called.
     */
    private var selectedPosition = 0

    data class TabItem(
        val title: String,
        val type: String
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder()
    }

    fun setOnTabClickListener(listener: (position: Int, item: TabItem) -> Unit) {
        this.onTabClickListener = listener
    }

    fun getSelectedPosition(): Int {
        return selectedPosition
    }

    /**
     * A call with the same index or an index outside the list is ignored. For example, with 3
     * tabs, 5 does nothing. This path never calls the click listener.
     */
    fun setSelectedPosition(position: Int) {
        if (position != selectedPosition && position in 0 until itemCount) {
            val oldPosition = selectedPosition
            selectedPosition = position
            // Both rows must be refreshed, or the old tab would keep its highlight.
            notifyItemChanged(oldPosition)
            notifyItemChanged(selectedPosition)
        }
    }

    inner class ViewHolder : AppAdapter<TabItem>.AppViewHolder(R.layout.item_ranking_tab) {

        private val tvTabTitle: ShapeTextView? by lazy { findViewById(R.id.tv_tab_title) }

        override fun onBindView(position: Int) {
            val item = getItem(position)

            // 设置标题
            tvTabTitle?.text = item.title

            // 设置选中状态
            val isSelected = position == selectedPosition
            updateTabStyle(isSelected)

            // 设置点击事件
            itemView.setOnClickListener {
                // position is the value captured when this row was bound. Tapping the tab that is
                // already selected does nothing.
                if (selectedPosition != position) {
                    val oldPosition = selectedPosition
                    selectedPosition = position
                    notifyItemChanged(oldPosition)
                    notifyItemChanged(selectedPosition)
                    onTabClickListener?.invoke(position, item)
                }
            }
        }

        /**
         * Both branches set the background and the text color, because recycled holders keep the
         * style from their previous row.
         */
        private fun updateTabStyle(isSelected: Boolean) {
            tvTabTitle?.let { textView ->

                if (isSelected) {
                    textView.shapeDrawableBuilder
                        .setSolidColor(ContextCompat.getColor(context, R.color.common_color_FFC859))
                        .setRadius(50f)
                        .intoBackground()
                    // 选中状态
                    textView.setTextColor(ContextCompat.getColor(context, R.color.white))
                } else {
                    textView.shapeDrawableBuilder
                        .setSolidColor(ContextCompat.getColor(context, R.color.white))
                        .setRadius(50f)
                        .intoBackground()
                    // 未选中状态
                    textView.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.common_text_color
                        )
                    )
                }
            }
        }
    }
}
