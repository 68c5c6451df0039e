/*
 * Supplies the two pages of the points mall's ViewPager2, mapping position 0 to
 * PointsToItemFragment and position 1 to ItemToPointsFragment. The tabTitles entries follow the
 * same index order, so a tab strip can label each page with getTabTitle.
 */
package com.quavobex.taole.ui.adapter.home

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.quavobex.taole.ui.fragment.home.ItemToPointsFragment
import com.quavobex.taole.ui.fragment.home.PointsToItemFragment

/**
 * 积分商城顶部Tab Adapter
 */
class PointsMallPagerAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {

    /**
     * Page positions; TAB_COUNT must match both the branches in createFragment and the entries in
     * tabTitles.
     */
    companion object {
        const val TAB_POINTS_TO_ITEM = 0      // 积分换物
        const val TAB_ITEM_TO_POINTS = 1      // 物换积分
        const val TAB_COUNT = 2
    }

    // Tab 标题
    val tabTitles = listOf(
        "积分换物",
        "物换积分"
    )

    /**
     * Builds a new fragment on each call; any position other than 0 or 1 throws.
     */
    override fun createFragment(position: Int): Fragment {
        return when (position) {
            TAB_POINTS_TO_ITEM -> PointsToItemFragment.newInstance()
            TAB_ITEM_TO_POINTS -> ItemToPointsFragment.newInstance()
            else -> throw IllegalArgumentException("Invalid position: $position")
        }
    }

    override fun getItemCount(): Int = TAB_COUNT

    /**
     * 获取指定索引的 Tab 标题
     */
    fun getTabTitle(position: Int): String {
        // An out-of-range index such as -1 or 2 returns an empty string instead of throwing.
        return if (position in 0 until tabTitles.size) {
            tabTitles[position]
        } else {
            ""
        }
    }
}
