/*
 * Lays out RecyclerView items in one horizontal row and refuses user scrolling in both directions.
 */
package com.quavobex.taole.ui.activity.mall

import androidx.recyclerview.widget.LinearLayoutManager

/**
 * 禁止滑动的水平方向LayoutManager
 */
class NonScrollLayoutManager(context: ProductDetailActivity) : LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
    override fun canScrollHorizontally(): Boolean {
        return false // 禁用水平滑动
    }

    override fun canScrollVertically(): Boolean {
        return false // 禁用垂直滑动
    }
}
