/*
 * Tab-bar adapter that binds each string as a tab title and tracks one selected position. Every
 * row uses the design or the sliding item layout, chosen by type. A click goes through the
 * adapter's own item listener, asks OnTabListener first, and then calls setSelectedPosition(),
 * which rebinds only the old and the new tab. A fixed bar uses a one-row grid whose span count a
 * data observer keeps equal to the item count, and its items fill their columns. An unfixed bar
 * scrolls sideways, its items wrap their titles, and selecting a tab scrolls to it. The
 * RecyclerView reference is held only while the adapter is attached.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.base.BaseAdapter
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter

/**
 *    desc   : 标签栏适配器。type [TAB_MODE_DESIGN] shows a title with an underline under the selected tab
 *             (tab_item_design); [TAB_MODE_SLIDING] the sliding style (tab_item_sliding). A fixed tab bar
 *             splits its width evenly between the tabs; an unfixed one scrolls sideways.
 */
class TabAdapter(
    context: Context,
    private val type: Int = TAB_MODE_DESIGN,
    private val fixed: Boolean = true
) : AppAdapter<String>(context), BaseAdapter.OnItemClickListener {

    companion object {
        const val TAB_MODE_DESIGN = 1
        const val TAB_MODE_SLIDING = 2
    }

    /** 当前选中条目位置 */
    private var mSelectedPosition = 0

    /** 标签选中监听 */
    private var listener: OnTabListener? = null

    /** The list this adapter is attached to, whose grid follows the tab count when fixed. */
    private var recyclerView: RecyclerView? = null

    /**
     * This is the property form of the two explicit functions. The JvmName annotations give Java
     * callers selectedPosition() instead of getSelectedPosition(), which would clash in JVM
     * signature with the explicit functions of that name.
     */
    var selectedPosition: Int
        @JvmName("selectedPosition") get() = getSelectedPosition()
        @JvmName("selectedPosition") set(value) = setSelectedPosition(value)

    init {
        setOnItemClickListener(this)
        // The observer is registered on the adapter itself, so the span count follows data changes
        // without the caller having to update the bar.
        registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = refreshLayoutManager()
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = refreshLayoutManager()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                // If a removal leaves the selection past the end, it moves to the last tab. For
                // example, with 5 tabs and tab 4 selected, removing 2 tabs leaves 3 and selects
                // tab 2. Removing every tab sets the selection to 0. mSelectedPosition is written
                // directly, so no listener call or extra notify happens.
                if (getSelectedPosition() >= getCount()) {
                    mSelectedPosition = (getCount() - 1).coerceAtLeast(0)
                }
                refreshLayoutManager()
            }
        })
    }

    override fun getItemViewType(position: Int): Int {
        // Every row reports the same view type, so one bar never mixes the two layouts.
        return type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return when (viewType) {
            // Any type other than TAB_MODE_SLIDING falls back to the design layout.
            TAB_MODE_SLIDING -> SlidingViewHolder()
            else -> DesignViewHolder()
        }
    }

    override fun generateDefaultLayoutManager(context: Context): RecyclerView.LayoutManager {
        return if (fixed) {
            // The span count starts at the current item count, and at least 1 because
            // GridLayoutManager rejects lower values. refreshLayoutManager keeps it in step
            // afterwards.
            GridLayoutManager(context, getCount().coerceAtLeast(1), RecyclerView.VERTICAL, false)
        } else {
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The reference lets refreshLayoutManager and setSelectedPosition reach the list. A second
        // attach replaces it, and any detach clears it.
        this.recyclerView = recyclerView
        // No change animation, so the underline moves at once.
        recyclerView.itemAnimator = null
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    /** A fixed tab bar keeps one column per tab. */
    private fun refreshLayoutManager() {
        // An unfixed bar uses LinearLayoutManager, which has no span count. The safe cast below
        // also skips any other manager set by a caller.
        if (!fixed) {
            return
        }
        (recyclerView?.layoutManager as? GridLayoutManager)?.spanCount = getCount().coerceAtLeast(1)
    }

    fun getSelectedPosition(): Int {
        return mSelectedPosition
    }

    fun setSelectedPosition(position: Int) {
        // Setting the same position causes no rebind and no scroll.
        if (mSelectedPosition == position) {
            return
        }
        val oldPosition = mSelectedPosition
        mSelectedPosition = position
        // The range checks keep notifyItemChanged within the current items, so a stale old
        // position or an out-of-range new one is skipped. The new position is still stored even
        // when it is out of range.
        if (oldPosition in 0 until getCount()) {
            notifyItemChanged(oldPosition)
        }
        if (position in 0 until getCount()) {
            notifyItemChanged(position)
        }
        // Keeps the selected tab in view on a scrolling tab bar.
        if (!fixed && position in 0 until getCount()) {
            // When the adapter is detached, recyclerView is null and no scroll happens.
            recyclerView?.smoothScrollToPosition(position)
        }
    }

    /**
     * 设置标签选中监听
     */
    fun setOnTabListener(listener: OnTabListener?) {
        this.listener = listener
    }

    /**
     * [BaseAdapter.OnItemClickListener]
     */
    override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
        // Clicking the selected tab again does not call the listener.
        if (mSelectedPosition == position) {
            return
        }
        // The listener may refuse the switch; the selection then stays.
        val accepted = listener?.onTabSelected(recyclerView, position) ?: true
        // With no listener, accepted is true and every click selects the tab.
        if (accepted) {
            setSelectedPosition(position)
        }
    }

    /**
     * Fixed tabs fill their column; scrolling tabs wrap their title.
     */
    private fun applyItemWidth(itemView: View) {
        // A view that has no layout params yet is left unchanged.
        val params = itemView.layoutParams ?: return
        val width = if (fixed) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        // The params are reassigned only when the width differs, because setting layoutParams
        // requests a new layout.
        if (params.width != width) {
            params.width = width
            itemView.layoutParams = params
        }
    }

    inner class DesignViewHolder : AppAdapter<String>.AppViewHolder(R.layout.tab_item_design) {

        private val titleView: TextView? by lazy { findViewById(R.id.tv_tab_design_title) }
        private val lineView: View? by lazy { findViewById(R.id.v_tab_design_line) }

        override fun onBindView(position: Int) {
            // The width is applied on every bind, so a row matches the fixed or scrolling mode
            // whatever width its layout file declares.
            applyItemWidth(itemView)
            val selected = mSelectedPosition == position
            titleView?.text = getItem(position)
            titleView?.isSelected = selected
            // INVISIBLE, not GONE, keeps the line's space, so selected and unselected tabs have
            // the same height.
            lineView?.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        }
    }

    inner class SlidingViewHolder : AppAdapter<String>.AppViewHolder(R.layout.tab_item_sliding) {

        private val titleView: TextView? by lazy { findViewById(R.id.tv_tab_sliding_title) }
        private val lineView: View? by lazy { findViewById(R.id.v_tab_sliding_line) }

        override fun onBindView(position: Int) {
            // This binds the same way as DesignViewHolder; only the layout and the view ids
            // differ.
            applyItemWidth(itemView)
            val selected = mSelectedPosition == position
            titleView?.text = getItem(position)
            titleView?.isSelected = selected
            lineView?.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        }
    }

    interface OnTabListener {

        /**
         * @return true to select the tab, false to keep the current one
         */
        fun onTabSelected(recyclerView: RecyclerView?, position: Int): Boolean
    }
}
