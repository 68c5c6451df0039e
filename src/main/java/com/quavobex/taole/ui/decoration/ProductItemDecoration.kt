/*
 * Uses the same equal-width split as a plain grid spacing, but reads the column and the span count
 * from the list's GridLayoutManager. An item placed by a custom SpanSizeLookup therefore gets the
 * offsets of the column it actually starts in.
 */
package com.quavobex.taole.ui.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Spacing for product grids: [spacing] px between items; with [includeEdge] also along the outer edges.
 * The column count is taken from the list's GridLayoutManager (one column otherwise).
 */
class ProductItemDecoration(
    private val spacing: Int,
    private val includeEdge: Boolean = true
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) {
            return
        }
        val layoutManager = parent.layoutManager
        // Any other layout manager counts as one column, so with includeEdge each full-width item
        // gets spacing on both sides.
        val spanCount = (layoutManager as? GridLayoutManager)?.spanCount ?: 1
        // The modulo fallback applies only when the manager is not a GridLayoutManager.
        val column = (layoutManager as? GridLayoutManager)?.spanSizeLookup?.getSpanIndex(position, spanCount)
            ?: (position % spanCount)
        if (includeEdge) {
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount
            // The first row is taken to be the first spanCount adapter positions.
            if (position < spanCount) {
                outRect.top = spacing
            }
            outRect.bottom = spacing
        } else {
            outRect.left = column * spacing / spanCount
            outRect.right = spacing - (column + 1) * spacing / spanCount
            if (position >= spanCount) {
                outRect.top = spacing
            }
        }
    }
}
