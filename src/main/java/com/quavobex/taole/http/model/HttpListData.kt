/*
 * Wraps a paged response by setting HttpData's data to a ListBean, which holds the page size, page
 * index, total count and items.
 */
package com.quavobex.taole.http.model

import kotlin.math.ceil

/**
 * 分页数据模型
 */
class HttpListData<T> : HttpData<HttpListData.ListBean<T>>() {

    class ListBean<T> {
        /**
         * 每页条数
         */
        val pageSize: Int = 0

        /**
         * 当前页码
         */
        val pageIndex: Int = 0

        /**
         * 总条数
         */
        val totalNumber: Int = 0

        /**
         * 列表数据
         */
        val items: List<T>? = null

        /**
         * 是否最后一页
         */
        fun isLastPage(): Boolean {
            // For example, 25 items with a pageSize of 10 gives ceil(2.5) = 3, so page 3 or higher
            // counts as the last page.
            val maxPage = ceil((totalNumber.toFloat() / pageSize).toDouble()).toFloat()
            return maxPage <= pageIndex
        }
    }
}
