/*
 * Request that applies one state to a list of order ids. The list can be replaced whole, built
 * from varargs, or grown one id at a time, and every setter returns this for chaining.
 */
package com.quavobex.taole.http.api.orders

import com.hjq.http.config.IRequestApi

/**
 * 修改订单信息状态 API 接口
 */
class ModifyOdlStateApi : IRequestApi {

    override fun getApi(): String {
        return "orders/modifyodlstate"
    }

    private var odl_list: List<String>? = null
    private var state: Int? = null

    /**
     * 设置订单ID列表
     */
    fun setOdlList(odlList: List<String>?): ModifyOdlStateApi {
        // Accepts null, which clears the list back to its initial state.
        this.odl_list = odlList
        return this
    }

    /**
     * 设置订单ID列表（可变参数）
     */
    fun setOdlList(vararg odlIds: String): ModifyOdlStateApi {
        // Called with no arguments, this gives an empty list, not null.
        this.odl_list = odlIds.toList()
        return this
    }

    /**
     * 设置状态
     */
    fun setState(state: Int?): ModifyOdlStateApi {
        this.state = state
        return this
    }

    /**
     * 添加单个订单ID
     */
    fun addOdlId(odlId: String): ModifyOdlStateApi {
        // Copies the current list before adding, so a list passed to setOdlList is not mutated;
        // e.g. setOdlList("a").addOdlId("b") holds ["a","b"].
        val currentList = odl_list?.toMutableList() ?: mutableListOf()
        currentList.add(odlId)
        this.odl_list = currentList
        return this
    }

    /**
     * API 响应数据类
     */
    class Bean {
        val code: Int? = null
        val msg: String? = null
        val data: Any? = null
    }
}
