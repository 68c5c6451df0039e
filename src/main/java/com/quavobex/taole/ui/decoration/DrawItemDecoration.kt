/*
 * Gives every draw record a top gap of spacing px and adds the same gap under the last record
 * only. The list therefore starts and ends with one gap, and consecutive records sit spacing
 * apart.
 */
package com.quavobex.taole.ui.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Draw records: [spacing] px above every record, and below the last one. */
class DrawItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) {
            return
        }
        outRect.top = spacing
        val itemCount = parent.adapter?.itemCount ?: 0
        if (position == itemCount - 1) {
            outRect.bottom = spacing
        }
    }
}
