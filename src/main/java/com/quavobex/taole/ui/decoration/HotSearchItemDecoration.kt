/*
 * Reserves dividerHeight px under every row except the last in getItemOffsets. onDraw fills that
 * strip with the line colour, shortened by inset on each side inside the list's padding. Both
 * methods apply the same position test, so lines are painted only into reserved space.
 */
package com.quavobex.taole.ui.decoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.quavobex.taole.R

/** The hot-search list: a line between rows, inset by 12dp on both sides; none after the last row. */
class HotSearchItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    /**
     * coerceAtLeast(1) keeps the line at least 1 px high when the dimension rounds down to 0.
     */
    private val dividerHeight = context.resources.getDimensionPixelSize(R.dimen.line_size).coerceAtLeast(1)
    private val inset = context.resources.getDimensionPixelSize(R.dimen.dp_12)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.common_line_color)
        style = Paint.Style.FILL
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val itemCount = parent.adapter?.itemCount ?: 0
        if (position != RecyclerView.NO_POSITION && position < itemCount - 1) {
            outRect.bottom = dividerHeight
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // For example, with a width of 1080, no padding and an inset of 36 px, the line runs from
        // x 36 to x 1044.
        val left = (parent.paddingLeft + inset).toFloat()
        val right = (parent.width - parent.paddingRight - inset).toFloat()
        val itemCount = parent.adapter?.itemCount ?: 0
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            // Matching the offset test means the last row and rows being removed get no line.
            if (position == RecyclerView.NO_POSITION || position >= itemCount - 1) {
                continue
            }
            // The strip begins below the child's bottom margin, which is where the decoration's
            // bottom offset starts.
            val top = (child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin).toFloat()
            c.drawRect(left, top, right, top + dividerHeight, paint)
        }
    }
}
