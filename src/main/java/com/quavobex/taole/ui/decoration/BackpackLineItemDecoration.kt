package com.quavobex.taole.ui.decoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.quavobex.taole.R

/**
 * Separator lines for the backpack grid of [spanCount] columns: a line under every row but the last, and a
 * line between neighbouring columns. The lines are drawn in the middle of the gaps that the grid's spacing
 * decoration leaves, so this decoration adds no offsets of its own.
 */
class BackpackLineItemDecoration(context: Context, private val spanCount: Int) : RecyclerView.ItemDecoration() {

    private val lineSize = context.resources.getDimensionPixelSize(R.dimen.line_size).coerceAtLeast(1)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.common_line_color)
        style = Paint.Style.FILL
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val itemCount = parent.adapter?.itemCount ?: return
        val lastRow = (itemCount - 1) / spanCount
        val layoutManager = parent.layoutManager ?: return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) {
                continue
            }
            val column = position % spanCount
            val row = position / spanCount
            val cellLeft = layoutManager.getDecoratedLeft(child).toFloat()
            val cellTop = layoutManager.getDecoratedTop(child).toFloat()
            val cellRight = layoutManager.getDecoratedRight(child).toFloat()
            val cellBottom = layoutManager.getDecoratedBottom(child).toFloat()
            if (row < lastRow) {
                // Under the item, in the middle of the bottom gap.
                val y = (child.bottom + cellBottom) / 2f
                c.drawRect(cellLeft, y - lineSize / 2f, cellRight, y + lineSize / 2f, paint)
            }
            if (column < spanCount - 1 && position < itemCount - 1) {
                // Right of the item, in the middle of the gap to the next column.
                val x = (child.right + cellRight) / 2f
                c.drawRect(x - lineSize / 2f, cellTop, x + lineSize / 2f, cellBottom, paint)
            }
        }
    }
}
