/*
 * Describes a request to the same contents/showpointdetail/ path as ShowHotRankApi, but with state
 * as an Int defaulting to 4, and models each reply item as a search term whose text comes from
 * show_name.
 */
package com.quavobex.taole.http.api

import com.hjq.http.config.IRequestApi

/**
 * 获取热门搜索接口
 */
class ShowHotSearchApi : IRequestApi {
    var pointName: String?
        @JvmName("pointName") get() = point_name
        @JvmName("pointName") set(value) { point_name = value }

    private var point_name: String? = null
    /**
     * Being private, state gets no generated setter, so the chainable setState(Int) needs no JVM
     * rename, unlike the public pointName wrapper.
     */
    private var state: Int = 4

    override fun getApi(): String {
        return "contents/showpointdetail/"
    }

    /**
     * 设置推荐位置名称
     */
    fun setPointName(pointName: String?): ShowHotSearchApi {
        this.point_name = pointName
        return this
    }

    /**
     * 设置状态参数
     */
    fun setState(state: Int): ShowHotSearchApi {
        this.state = state
        return this
    }

    /**
     * 响应数据模型
     */
    class Bean {
        /**
         * searchText and isHot are renamed because their default getters, getSearchText() and
         * isHot(), would match the functions below on the JVM.
         */
        val searchText: String @JvmName("searchText") get() = getSearchText()
        val isHot: Boolean @JvmName("hot") get() = isHot()

        val Id: String? = null
        val point_position_name: String? = null
        val begin_time: String? = null
        val end_time: String? = null
        val jump_address: String? = null
        val consumption_limit: Double = 0.0
        val point_position_platform: Int = 0
        val state: Int = 0
        val point_type: Int = 0
        val sort: Int = 0
        val detail_msg: Any? = null
        val main_point_position: String? = null
        val show_img_up: String? = null
        val show_img_down: String? = null
        val show_name: String? = null
        val create_time: String? = null

        // 便利方法
        fun getSearchText(): String {
            return show_name ?: ""
        }

        /**
         * Only a sort above 1 counts as hot: sort 1 gives false, sort 2 gives true.
         */
        fun isHot(): Boolean {
            return sort > 1
        }
    }
}
