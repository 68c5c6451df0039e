/*
 * Request that sets a state on orders. Ids are kept in a list, and the orderId property views that
 * list through its first element.
 */
package com.quavobex.taole.http.api.orders

import com.hjq.http.config.IRequestApi

/**
 * 修改订单状态的 API 接口
 */
class ModifyOrderStateApi : IRequestApi {

    override fun getApi(): String {
        return "orders/modifyodlstate/"
    }

    @set:JvmName("state") var state: Int = 0
    private var odl_list: List<String> = emptyList()
    var orderId: String
        /**
         * Returns "" when the list is empty. Setting it calls setOrderId, which replaces the whole
         * list with that single id.
         */
        @JvmName("orderId") get() = odl_list.firstOrNull() ?: ""
        @JvmName("orderId") set(value) { setOrderId(value) }

    fun setOrderIds(orderIds: List<String>): ModifyOrderStateApi {
        this.odl_list = orderIds
        return this
    }

    fun setOrderId(orderId: String): ModifyOrderStateApi {
        this.odl_list = listOf(orderId)
        return this
    }

    fun setState(state: Int): ModifyOrderStateApi {
        this.state = state
        return this
    }

    /**
     * 响应的消息类
     */
    data class Bean(
        val placeholder: String? = null
    ) 
}
