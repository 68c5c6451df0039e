/*
 * Adapter for the home screen's bottom navigation bar. It binds each MenuItem to an icon and a
 * title, and selectedPosition decides which item is drawn in the selected state. A click comes
 * back through the adapter's own item-click listener, asks the OnNavigationListener whether to
 * switch, and only then moves the selection and rebinds every item. setSelectedPosition() changes
 * the selection directly without asking the listener.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.base.BaseAdapter
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter

/**
 *    desc   : 首页底部导航栏适配器：每项一个图标和标题，选中项的图标和标题处于 selected 状态
 */
class NavigationAdapter(context: Context) : AppAdapter<NavigationAdapter.MenuItem>(context),
    BaseAdapter.OnItemClickListener {

    /** 当前选中条目位置 */
    private var selectedPosition = 0

    /** 导航栏点击监听 */
    private var listener: OnNavigationListener? = null

    init {
        setOnItemClickListener(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder()
    }

    override fun generateDefaultLayoutManager(context: Context): RecyclerView.LayoutManager {
        // The number of columns comes from getCount() at the moment the layout manager is
        // generated. An empty adapter gets one column, and nothing here changes that count later.
        return generateLayoutManager(context, getCount())
    }

    /**
     * One row with a column per item, so the items share the bar's width evenly.
     */
    fun generateLayoutManager(context: Context, spanCount: Int): RecyclerView.LayoutManager {
        // GridLayoutManager rejects a span count below 1, so zero items still produce one column.
        return GridLayoutManager(context, spanCount.coerceAtLeast(1), RecyclerView.VERTICAL, false)
    }

    fun getSelectedPosition(): Int {
        return selectedPosition
    }

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        // Every row is rebound because both the old and the new item change their look. The
        // position is not range-checked, so an out-of-range value leaves no item selected.
        notifyDataSetChanged()
    }

    /**
     * 设置导航栏监听
     */
    fun setOnNavigationListener(listener: OnNavigationListener?) {
        this.listener = listener
    }

    /**
     * [BaseAdapter.OnItemClickListener]
     */
    override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
        // Clicking the current item neither calls the listener nor rebinds anything.
        if (selectedPosition == position) {
            return
        }
        // The listener may refuse the switch (for example a tab that needs login); the selection then stays.
        val accepted = listener?.onNavigationItemSelected(position) ?: true
        // With no listener set, accepted defaults to true and every click switches the tab.
        if (accepted) {
            selectedPosition = position
            notifyDataSetChanged()
        }
    }

    inner class ViewHolder : AppAdapter<MenuItem>.AppViewHolder(R.layout.home_navigation_item) {

        private val iconView: ImageView? by lazy { findViewById(R.id.iv_home_navigation_icon) }
        private val titleView: TextView? by lazy { findViewById(R.id.tv_home_navigation_title) }

        override fun onBindView(position: Int) {
            val item = getItem(position)
            iconView?.setImageDrawable(item.drawable)
            titleView?.text = item.text
            // isSelected puts the icon and title into their selected view state, and that state is
            // the only thing marking the current item.
            iconView?.isSelected = (selectedPosition == position)
            titleView?.isSelected = (selectedPosition == position)
        }
    }

    class MenuItem(val text: String?, val drawable: Drawable?)

    interface OnNavigationListener {

        /**
         * @return true to switch to the item, false to keep the current one
         */
        fun onNavigationItemSelected(position: Int): Boolean
    }
}
