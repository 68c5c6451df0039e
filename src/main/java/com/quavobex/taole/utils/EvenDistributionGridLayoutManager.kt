/*
 * Sizes grid spans by how many items the adapter passed to setDataAdapter currently holds: one to
 * three items share a row between them, and longer lists use one column per item. The lookup reads
 * dataAdapter on every span query, so until setDataAdapter is called, every item takes the full
 * maxColumns span. updateSpanCount separately changes the column count itself, while the lookup
 * always divides maxColumns rather than the current spanCount.
 */
package com.quavobex.taole.utils

import android.content.Context
import android.util.Log
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * 可均分的GridLayoutManager
 */
class EvenDistributionGridLayoutManager(context: Context, private val maxColumns: Int = 3) : GridLayoutManager(context, maxColumns) {
    
    // 缓存适配器引用，用于安全获取数据项数量
    private var dataAdapter: RecyclerView.Adapter<*>? = null
    
    // 设置数据适配器的方法
    fun setDataAdapter(adapter: RecyclerView.Adapter<*>) {
        // Only the reference is kept. itemCount is read again on each span query, so later changes
        // to the adapter's data are seen without calling this again.
        dataAdapter = adapter
        Log.d(TAG, "设置数据适配器，数据项数量: ${adapter.itemCount}")
    }
    
    companion object {
        private const val TAG = "EvenDistributionGrid"
    }

    init {
        // GridLayoutManager lays out through the lookup it holds, not through getSpanSizeLookup
        setSpanSizeLookup(getSpanSizeLookup())
    }

    override fun getSpanSizeLookup(): SpanSizeLookup {
        // Each call builds a new lookup with no cache, so every position asks dataAdapter for the
        // count again.
        return object : SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val totalItems = dataAdapter?.itemCount ?: 0
                Log.d(TAG, "计算位置 $position 的跨度，总数据项: $totalItems")
                return when {
                    totalItems == 0 -> {
                        // 无数据时，使用默认跨度
                        maxColumns
                    }
                    totalItems == 1 -> {
                        // 仅1个选项：独占一行，占满宽度
                        val span = maxColumns
                        Log.d(TAG, "1个选项，跨度: $span")
                        span
                    }
                    // This uses integer division: with the default maxColumns of 3, two items get
                    // a span of 1 each, and with maxColumns 4 they get 2.
                    totalItems == 2 -> {
                        // 2个选项：每个占一半宽度
                        val span = maxColumns / 2
                        Log.d(TAG, "2个选项，跨度: $span")
                        span
                    }
                    // With maxColumns 3 this is 1; with maxColumns 6 it is 2, so three items fill
                    // the row.
                    totalItems == 3 -> {
                        // 3个选项：每个占三分之一宽度
                        val span = maxColumns / 3
                        Log.d(TAG, "3个选项，跨度: $span")
                        span
                    }
                    else -> {
                        // 超过3个选项：默认每个占1列
                        Log.d(TAG, "选项数量超过3个，位置 $position 跨度: 1")
                        // Beyond three items the span no longer depends on maxColumns; with 3
                        // columns, 5 items fill one row and two cells of the next.
                        1
                    }
                }
            }
        }
    }
    
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        // If the first pass throws, the error is logged and one more pass runs with the same
        // recycler and state; a second failure is only logged and not rethrown.
        try {
            super.onLayoutChildren(recycler, state)
            Log.d(TAG, "布局子视图完成")
        } catch (e: Exception) {
            Log.e(TAG, "布局子视图时发生错误: ${e.message}")
            // 尝试重新布局
            try {
                super.onLayoutChildren(recycler, state)
            } catch (e2: Exception) {
                Log.e(TAG, "重新布局仍然失败: ${e2.message}")
            }
        }
    }
    
    /**
     * 更新列数
     */
    fun updateSpanCount(itemCount: Int) {
        // Counts of 1 to 3 use the count itself as the column count, so 2 items give 2 columns;
        // zero, negative counts and counts above 3 use maxColumns.
        val newSpanCount = when {
            itemCount <= 0 -> maxColumns
            itemCount == 1 -> 1
            itemCount == 2 -> 2
            itemCount == 3 -> 3
            else -> maxColumns
        }
        
        // Assigning spanCount makes the grid lay out again, and this check skips assignments that
        // would not change it.
        if (spanCount != newSpanCount) {
            spanCount = newSpanCount
            Log.d(TAG, "更新列数为: $newSpanCount，数据项数量: $itemCount")
        }
    }
}
