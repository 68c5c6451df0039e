/*
 * Lays items out in wrapping rows through the flexbox manager, then after each layout pass gives
 * every item in a visual row the same width. onLayoutChildren lets the parent place the attached
 * children, groups them into rows by their decorated top edge, and writes a per-row width into
 * each child's layout params. The widths are written after the parent has already positioned the
 * views, so they apply when the views are next measured.
 */
package com.quavobex.taole.utils

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import kotlin.math.abs

/**
 * 平均分布的FlexboxLayoutManager，每行宽度均分
 */
class EvenDistributionFlexboxLayoutManager(context: Context) : FlexboxLayoutManager(context) {

    init {
        // 设置布局方向为水平
        flexDirection = FlexDirection.ROW
        // 允许换行
        flexWrap = FlexWrap.WRAP
        // 设置子项在主轴上的对齐方式
        justifyContent = JustifyContent.FLEX_START
        // 设置子项在交叉轴上的对齐方式
        alignItems = AlignItems.FLEX_START
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        super.onLayoutChildren(recycler, state)
        adjustChildrenWidth()
    }

    private fun adjustChildrenWidth() {
        if (childCount == 0) return

        // Usable width excludes horizontal padding; for example, width 1080 with 24 of padding on
        // each side gives 1032.
        val containerWidth = width - paddingLeft - paddingRight
        val allChildren = mutableListOf<View>()
        
        // 收集所有子视图
        for (i in 0 until childCount) {
            // Only attached children are visited, so rows are built from what is currently laid
            // out on screen.
            getChildAt(i)?.let { allChildren.add(it) }
        }

        if (allChildren.isEmpty()) return

        // 按行分组子项
        val rows = groupChildrenByRows(allChildren)
        
        // 逐行均分宽度
        rows.forEach { row ->
            adjustRowWidth(row, containerWidth)
        }
    }

    private fun groupChildrenByRows(children: List<View>): List<List<View>> {
        val rows = mutableListOf<List<View>>()
        var currentRow = mutableListOf<View>()
        // Int.MIN_VALUE marks that no row has been started yet.
        var currentTop = Int.MIN_VALUE

        children.forEach { child ->
            val childTop = getDecoratedTop(child)
            
            // Tops are compared with the first child of the current row, not the previous child;
            // with tops 0, 4 and 9 all three share a row, while a top of 10 starts a new one.
            if (currentTop == Int.MIN_VALUE || abs(childTop - currentTop) < 10) {
                // 同一行
                currentRow.add(child)
                if (currentTop == Int.MIN_VALUE) currentTop = childTop
            } else {
                // 新的一行
                if (currentRow.isNotEmpty()) {
                    rows.add(currentRow)
                }
                currentRow = mutableListOf(child)
                currentTop = childTop
            }
        }

        if (currentRow.isNotEmpty()) {
            rows.add(currentRow)
        }

        return rows
    }

    private fun adjustRowWidth(row: List<View>, containerWidth: Int) {
        if (row.isEmpty()) return

        // This fixed pixel count is only reserved in the width arithmetic; this method sets no
        // margins or offsets.
        val spacing = 16 // 子项间距
        val totalSpacing = (row.size - 1) * spacing
        val availableWidth = containerWidth - totalSpacing
        // With three items, spacing 16 and containerWidth 1032: totalSpacing is 32, availableWidth
        // is 1000 and itemWidth is 333 by integer division, so 1 px is left over.
        val itemWidth = availableWidth / row.size

        row.forEach { child ->
            val layoutParams = child.layoutParams
            layoutParams.width = itemWidth
            // Reassigning the params makes the view request a new layout so the new width is used.
            child.layoutParams = layoutParams
        }
    }
}
