package com.quavobex.taole.ui.helper

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spacing for a vertical list: [horizontalSpacing] px on the left and right of every item, and
 * [verticalSpacing] px above every item and below the last one.
 */
class SpaceItemDecoration(
    private val horizontalSpacing: Int,
    private val verticalSpacing: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) {
            return
        }
        outRect.left = horizontalSpacing
        outRect.right = horizontalSpacing
        outRect.top = verticalSpacing
        val itemCount = parent.adapter?.itemCount ?: 0
        if (position == itemCount - 1) {
            outRect.bottom = verticalSpacing
        }
    }
}
