/*
 * Arranges RecyclerView items into rows whose column count depends on a per-position content
 * length that callers supply, then places and scrolls those rows itself. Callers set a data
 * adapter, which clears the cached lengths, record lengths with updateContentLength, then call
 * updateLayout. onLayoutChildren rebuilds the row grouping from the item count and the cache, and
 * stacks every row from top to bottom, splitting each row's width equally. Vertical scrolling
 * shifts the placed children and adds to scrollOffset, which the next layout pass subtracts from
 * the top so the position survives relayouts.
 */
package com.quavobex.taole.utils

import android.content.Context
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * 智能瀑布流布局管理器
 * 根据内容长度动态调整列数：
 * - 长内容（>8字符）：独占一行
 * - 中等内容（5-8字符）：每行最多2列
 * - 短内容（≤4字符）：每行最多maxColumns列（默认3）
 */
class SmartFlowLayoutManager(
    private val context: Context,
    private val maxColumns: Int = 3
) : RecyclerView.LayoutManager() {

    companion object {
        private const val TAG = "SmartFlowLayout"
        private const val LONG_TEXT_THRESHOLD = 8
        private const val SHORT_TEXT_THRESHOLD = 4
    }

    /**
     * Only itemCount is read from it, to decide how many positions to group into rows.
     */
    private var dataAdapter: RecyclerView.Adapter<*>? = null
    // 位置 -> 内容长度
    private val contentLengthCache = mutableMapOf<Int, Int>()
    // 已向上滚出顶部的距离，重新布局时保留
    private var scrollOffset = 0
    
    /**
     * After clearing, every position counts as length 0, and so as short, until
     * updateContentLength records it again; nothing is laid out here, so updateLayout must follow.
     */
    fun setDataAdapter(adapter: RecyclerView.Adapter<*>) {
        dataAdapter = adapter
        // 清空缓存，准备接收新数据
        contentLengthCache.clear()
        
        Log.d(TAG, "设置数据适配器，数据项数量: ${adapter.itemCount}")
    }

    /**
     * Overwrites any earlier value for the position; the new length takes effect only at the next
     * layout pass.
     */
    fun updateContentLength(position: Int, length: Int) {
        contentLengthCache[position] = length
        Log.d(TAG, "更新位置 $position 内容长度: $length")
    }

    private fun getContentLength(position: Int): Int {
        return contentLengthCache[position] ?: 0
    }

    /**
     * Greedy single pass in position order. With maxColumns 3 and lengths 3, 6, 2, 2, 2, 10: item
     * 0 opens a row, medium item 1 joins it and closes it at two, items 2 to 4 fill a three-wide
     * row, and item 5 gets its own row, giving [0,1], [2,3,4], [5].
     */
    private fun calculateRowLayout(): List<List<Int>> {
        val adapter = dataAdapter
        val dataCount = adapter?.itemCount ?: 0
        
        // 数据未准备好时返回空布局
        if (dataCount == 0) {
            return emptyList()
        }
        
        val rows = mutableListOf<List<Int>>()
        val currentRow = mutableListOf<Int>()

        for (i in 0 until dataCount) {
            val contentLength = getContentLength(i)

            when {
                // 长内容独占一行
                contentLength > LONG_TEXT_THRESHOLD -> {
                    if (currentRow.isNotEmpty()) {
                        rows.add(currentRow.toList())
                        currentRow.clear()
                    }
                    rows.add(listOf(i))
                    Log.d(TAG, "长内容位置 $i 独占一行")
                }
                
                // 短内容：每行最多maxColumns列
                contentLength <= SHORT_TEXT_THRESHOLD -> {
                    currentRow.add(i)
                    // A row that holds a medium item closes at two, as in the medium branch.
                    if (currentRow.size >= maxColumns || (currentRow.size >= 2 && currentRow.any { getContentLength(it) > SHORT_TEXT_THRESHOLD })) {
                        rows.add(currentRow.toList())
                        currentRow.clear()
                    }
                    Log.d(TAG, "短内容位置 $i 加入当前行，当前行大小: ${currentRow.size}")
                }
                
                // 中等内容：每行最多2列
                else -> {
                    // A medium item never joins a row that already holds two, so a row of two
                    // short items is closed first.
                    if (currentRow.size >= 2) {
                        rows.add(currentRow.toList())
                        currentRow.clear()
                    }
                    currentRow.add(i)
                    // After one earlier item, short or medium, the medium item makes two and
                    // closes the row; on its own it leaves the row open for one more.
                    if (currentRow.size >= 2) {
                        rows.add(currentRow.toList())
                        currentRow.clear()
                    }
                    Log.d(TAG, "中等内容位置 $i 加入当前行，当前行大小: ${currentRow.size}")
                }
            }
        }

        // 处理剩余的行
        if (currentRow.isNotEmpty()) {
            rows.add(currentRow.toList())
        }

        Log.d(TAG, "计算完成，总行数: ${rows.size}")
        return rows
    }

    /**
     * A child without its own params measures at full width and wrap height; layoutRow then clamps
     * the width to its column.
     */
    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        recycler ?: return
        state ?: return

        // 清除所有现有视图（避免重复叠加）
        detachAndScrapAttachedViews(recycler)

        // Rows are regrouped from scratch on each pass, so new lengths and item counts apply here;
        // every row is laid out, including those outside the viewport.
        val rowLayout = calculateRowLayout()
        
        // 空数据时提前返回
        if (rowLayout.isEmpty()) {
            // The views were already scrapped above, so an empty layout leaves the RecyclerView
            // blank.
            return
        }
        
        val availableWidth = width - paddingLeft - paddingRight
        // Rows are stacked with no gap between them, starting above the top padding by the
        // distance already scrolled.
        var top = paddingTop - scrollOffset

        // 遍历每一行进行布局
        for (row in rowLayout) {
            val rowHeight = layoutRow(recycler, row, availableWidth, top)
            top += rowHeight
        }

        Log.d(TAG, "布局完成，总高度: $top")
    }

    private fun layoutRow(recycler: RecyclerView.Recycler, row: List<Int>, availableWidth: Int, top: Int): Int {
        if (row.isEmpty()) return 0

        // 计算每个列的宽度
        val columnWidth = availableWidth / row.size
        // Integer division: 1000 px shared by three items gives 333 px columns and leaves 1 px
        // unused at the right.
        var maxHeight = 0

        // 布局每个item
        for ((columnIndex, position) in row.withIndex()) {
            val view = recycler.getViewForPosition(position)
            addView(view)
            measureChildWithMargins(view, 0, 0)

            // 计算item的位置和大小（在列内水平居中）
            val itemWidth = minOf(columnWidth, getDecoratedMeasuredWidth(view))
            // Each item is capped at its column width and centered in it: a 200 px item in a 333
            // px column starts 66 px into the column. All items share the row's top edge.
            val itemHeight = getDecoratedMeasuredHeight(view)

            val left = paddingLeft + (columnIndex * columnWidth) + (columnWidth - itemWidth) / 2
            val right = left + itemWidth
            val itemTop = top
            val bottom = itemTop + itemHeight

            // 布局item
            layoutDecorated(view, left, itemTop, right, bottom)

            // 更新行高
            maxHeight = maxOf(maxHeight, itemHeight)

            Log.d(TAG, "布局位置 $position: left=$left, top=$itemTop, right=$right, bottom=$bottom")
        }

        // The next row starts below the tallest item, so shorter items leave space beneath them.
        return maxHeight
    }

    override fun canScrollVertically(): Boolean = true

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        // Children are shifted on every scroll, so content height minus view height is the
        // overflow still below the viewport. With a last bottom of 1500, no bottom padding and a
        // height of 1000, at most 500 px more can scroll down. Upward, at most scrollOffset.
        val scrolled = minOf(dy, maxOf(0, getContentHeight() - height)).coerceAtLeast(-scrollOffset)
        // RecyclerView treats the return value as the distance consumed, so returning less than dy
        // at either end stops the scroll there.
        scrollOffset += scrolled
        offsetChildrenVertical(-scrolled)
        return scrolled
    }

    private fun getContentHeight(): Int {
        if (childCount == 0) return 0
        // onLayoutChildren adds views in position order, so this is the last position's view, in
        // the last row; with no children the result is 0 and nothing can scroll down.
        val lastChild = getChildAt(childCount - 1) ?: return 0
        return getDecoratedBottom(lastChild) + paddingBottom
    }

    fun updateLayout() {
        // Only schedules a pass; the rows are recomputed in onLayoutChildren.
        requestLayout()
        Log.d(TAG, "请求重新布局")
    }
}
