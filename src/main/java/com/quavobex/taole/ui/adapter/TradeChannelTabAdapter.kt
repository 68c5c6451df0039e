/*
 * Drives a fixed set of three tabs in which the selected tab shows its icon and the others show
 * their title. Selection is stored in each TabItem's isSelected flag, not in the adapter, so
 * updateSelectedPosition rebuilds the list with copies whose flag matches the given index and
 * passes it to setData. Taps only report the layout position through onTabClick, and the caller
 * must call updateSelectedPosition to change what is drawn.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter

class TradeChannelTabAdapter(context: Context, private val onTabClick: (Int) -> Unit) :
    AppAdapter<TradeChannelTabAdapter.TabItem>(context) {

    /**
     * Seeds the list at construction with the first tab selected, so the adapter has items before
     * any caller sets data.
     */
    init {
        // 初始化默认数据
        setData(createDefaultTabData().toMutableList())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return TabViewHolder(parent)
    }

    /**
     * 更新选中位置
     */
    fun updateSelectedPosition(selectedPosition: Int) {
        val newList = mutableListOf<TabItem>()
        // Walks the current items by index. Selecting 2 gives flags false, false, true, and an
        // index outside 0 until itemCount leaves every tab unselected.
        for (i in 0 until itemCount) {
            val item = getItem(i)
            newList.add(item.copy(isSelected = i == selectedPosition))
        }
        setData(newList)
    }

    /**
     * 获取默认的标签数据
     */
    fun createDefaultTabData(): List<TabItem> {
        return listOf(
            TabItem(
                title = "广场",
                iconRes = R.drawable.trade_channel_square_ic,
                isSelected = true
            ),
            TabItem(
                title = "我发布的",
                iconRes = R.drawable.trade_channel_release_ic,
                isSelected = false
            ),
            TabItem(
                title = "我参与的",
                iconRes = R.drawable.trade_channel_participate_in_ic,
                isSelected = false
            )
        )
    }

    /**
     * 标签数据类
     */
    data class TabItem(
        val title: String,
        val iconRes: Int,
        val isSelected: Boolean = false
    )

    /**
     * 交易频道标签ViewHolder
     */
    inner class TabViewHolder(parent: ViewGroup) :
        AppViewHolder(R.layout.item_trade_channel_tab) {

        private val imgTabTitle: ImageView = findViewById(R.id.img_tab_title)
        private val tvTabTitle: ShapeTextView = findViewById(R.id.tv_tab_title)

        init {
            itemView.setOnClickListener {
                // layoutPosition can be NO_POSITION while the row is being removed or laid out, so
                // that case is dropped instead of reported.
                val position = layoutPosition
                if (position != RecyclerView.NO_POSITION) {
                    onTabClick(position)
                }
            }
        }

        override fun onBindView(position: Int) {
            val item = getItem(position)

            // Each branch sets the visibility of both views, because a recycled holder may still
            // show the other state.
            if (item.isSelected) {
                // 选中状态：显示图片，隐藏文字
                imgTabTitle.visibility = View.VISIBLE
                tvTabTitle.visibility = View.GONE
                imgTabTitle.setImageResource(item.iconRes)
            } else {
                // 未选中状态：显示文字，隐藏图片
                imgTabTitle.visibility = View.GONE
                tvTabTitle.visibility = View.VISIBLE
                tvTabTitle.text = item.title
            }
        }
    }
}
