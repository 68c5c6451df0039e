/*
 * Gives grid cells horizontal offsets shared evenly across columns, plus vertical spacing between
 * rows. getItemOffsets reads the span count, the item's span size and its starting column from the
 * parent's GridLayoutManager and lookup, then derives left and right offsets so that the outer
 * edges get none. Views under any other layout manager, or views without an adapter position, get
 * no offsets. The top offset depends on whether the item is in the first row, found by summing
 * spans from position 0.
 */
package com.quavobex.taole.utils

import android.graphics.Rect
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * 均分网格的项目装饰器
 */
class EvenDistributionItemDecoration(private val spacing: Int = 0) : RecyclerView.ItemDecoration() {

    companion object {
        private const val TAG = "EvenDistributionDecor"
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val layoutManager = parent.layoutManager as? GridLayoutManager
        if (layoutManager == null) {
            Log.w(TAG, "布局管理器不是GridLayoutManager类型")
            return
        }

        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) {
            Log.w(TAG, "无法获取项目位置")
            return
        }

        val spanCount = layoutManager.spanCount
        val spanSize = layoutManager.spanSizeLookup.getSpanSize(position)
        // spanIndex is the column where the item starts; with three columns and span 1 each,
        // position 4 starts at index 1.
        val spanIndex = layoutManager.spanSizeLookup.getSpanIndex(position, spanCount)

        Log.d(TAG, "位置: $position, 列数: $spanCount, 跨度: $spanSize, 列索引: $spanIndex")

        // 计算左右间距
        val leftMargin = calculateLeftSpacing(spanIndex, spanCount, spanSize)
        // Example with spacing 16, spanCount 3 and span 1: left/right are 0/11, 5/6 and 10/0,
        // so every column gives up about the same total width.
        val rightMargin = calculateRightSpacing(spanIndex, spanCount, spanSize)

        // 设置左右间距
        outRect.left = leftMargin
        outRect.right = rightMargin

        // 设置上下间距
        outRect.top = if (isFirstRow(position, layoutManager)) 0 else spacing
        // Every item gets spacing below it and only first-row items get none above, so the gap
        // between two rows is bottom plus top, 2 × spacing.
        outRect.bottom = spacing
        
        Log.d(TAG, "设置间距 - 左: $leftMargin, 右: $rightMargin, 上: ${outRect.top}, 下: ${outRect.bottom}")
    }

    private fun calculateLeftSpacing(spanIndex: Int, spanCount: Int, spanSize: Int): Int {
        return when {
            // 第一列的项目（无左边距）
            spanIndex == 0 -> 0
            // 跨度占整行的项目（无左边距）
            spanSize == spanCount -> 0
            // 其他列的项目（有左边距）
            else -> spacing * spanIndex / spanCount
        }
    }

    private fun calculateRightSpacing(spanIndex: Int, spanCount: Int, spanSize: Int): Int {
        // Otherwise the right offset is spacing minus the share owed up to the item's end column;
        // with spacing 16, spanCount 3, index 0 and span 2 it is 16 - 32/3 = 16 - 10 = 6.
        return when {
            // 最后一列的项目（无右边距）
            spanIndex + spanSize == spanCount -> 0
            // 跨度占整行的项目（无右边距）
            spanSize == spanCount -> 0
            // 其他列的项目（有右边距）
            else -> spacing - spacing * (spanIndex + spanSize) / spanCount
        }
    }

    private fun isFirstRow(position: Int, layoutManager: GridLayoutManager): Boolean {
        val spanCount = layoutManager.spanCount
        var currentPosition = 0
        var currentSpanSum = 0

        // 累加当前位置之前各项的跨度
        while (currentPosition < position) {
            val spanSize = layoutManager.spanSizeLookup.getSpanSize(currentPosition)
            currentSpanSum += spanSize

            if (currentSpanSum >= spanCount) {
                return false // 已经处理完第一行
            }

            currentPosition++
        }

        // Position 0 never enters the loop, so it is always in the first row.
        return true
    }

    private fun dpToPx(dp: Int, view: View): Int {
        return (dp * view.context.resources.displayMetrics.density).toInt()
    }
}
