/*
 * Lays items in left-to-right wrapping rows and limits how many rows show to maxRows. onMeasure
 * measures the first item to get one row's height, stores maxHeight from it, and shrinks the
 * measured height when the given height is larger. onLayoutChildren runs after the parent's layout
 * and, once a measure has set maxHeight, hides children that start past the allowed rows.
 * getCurrentRows counts rows among the attached children the same way.
 */
package com.quavobex.taole.utils

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent

/**
 * 可设置最大显示行数的 FlexboxLayoutManager
 * @param maxRows 最大显示行数，默认 2 行
 */
class MaxRowsFlexboxLayoutManager(context: Context, val maxRows: Int = 2) :
    FlexboxLayoutManager(context) {


    init {
        // 设置 Flex 方向为行
        flexDirection = FlexDirection.ROW
        // 允许换行
        flexWrap = FlexWrap.WRAP
        // 从起始位置排列
        justifyContent = JustifyContent.FLEX_START
    }

    /**
     * 最大高度（根据最大行数和item高度计算）
     */
    private var maxHeight: Int = 0

    override fun onMeasure(
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State,
        widthSpec: Int,
        heightSpec: Int
    ) {
        // 先调用父类测量
        super.onMeasure(recycler, state, widthSpec, heightSpec)

        if (maxRows <= 0 || state.itemCount == 0) {
            return
        }

        // 测量第一个item来获取单行高度
        val singleRowHeight = calculateSingleRowHeight(recycler, state)
        // With a 40px row, maxRows 2 and 8px top and bottom padding, maxHeight becomes 40*2+8+8 =
        // 96.
        if (singleRowHeight > 0) {
            // 计算最大行数的高度（包含padding）
            maxHeight = singleRowHeight * maxRows + paddingTop + paddingBottom

            // 获取当前测量的宽度
            val width = View.MeasureSpec.getSize(widthSpec)
            val height = View.MeasureSpec.getSize(heightSpec)

            // 设置最大高度
            if (height > maxHeight) {
                // Only shrinks: when the spec size is at or below maxHeight, the size from
                // super.onMeasure stays.
                setMeasuredDimension(width, maxHeight)
            }
        }
    }

    /**
     * 计算单行高度
     * @param recycler 回收器
     * @param state 状态
     * @return 单行高度
     */
    private fun calculateSingleRowHeight(recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        if (state.itemCount == 0) {
            return 0
        }

        try {
            // 获取第一个item
            val firstView = recycler.getViewForPosition(0)
            // 测量第一个item
            measureChildWithMargins(firstView, 0, 0)

            // Decorated height includes item decoration insets; every row is taken to be as tall
            // as the first item.
            val height = getDecoratedMeasuredHeight(firstView)

            // 回收这个view
            recycler.recycleView(firstView)

            return height
        } catch  (e: Exception) {
            return 0
        }
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        super.onLayoutChildren(recycler, state)

        // maxHeight stays 0 until a measure finds a positive row height, so nothing is hidden
        // before that.
        if (maxRows <= 0 || maxHeight <= 0) {
            return
        }

        // 隐藏超出最大行数的项目
        hideExtraRows()
    }

    /**
     * 隐藏超出最大行数的项目
     */
    private fun hideExtraRows() {
        val childCount = childCount
        var currentRows = 0
        var previousTop = -1

        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: continue

            val top = getDecoratedTop(child)

            // 检查是否在新的一行
            if (previousTop != -1 && top > previousTop) {
                // A new row starts when a child's top is below the previous one; tops 0,0,40,40,80
                // with maxRows 2 give row indices 0,0,1,1,2, so only the last is hidden.
                currentRows++
            }

            // 如果超出最大行数，隐藏
            if (currentRows >= maxRows) {
                child.visibility = View.GONE
            } else {
                // Setting VISIBLE again shows children hidden in an earlier pass that now fall
                // within the limit.
                child.visibility = View.VISIBLE
            }

            previousTop = top
        }
    }

    /**
     * 获取当前显示的行数
     */
    fun getCurrentRows(): Int {
        if (childCount == 0) return 0

        var rows = 1
        var previousTop = -1

        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: continue

            val top = getDecoratedTop(child)

            if (previousTop != -1 && top > previousTop) {
                rows++
            }

            previousTop = top
        }

        // The count is capped, so it never exceeds maxRows even when more rows are laid out.
        return minOf(rows, maxRows)
    }
}
