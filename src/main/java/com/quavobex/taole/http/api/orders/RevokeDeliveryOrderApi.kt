/*
 * Describes a request to orders/RevokeDeliveryOrder/ that carries one order id, set by a chained
 * setter; its response Bean only holds an optional placeholder.
 */
package com.quavobex.taole.http.api.orders

import com.hjq.http.config.IRequestApi

class RevokeDeliveryOrderApi : IRequestApi {

    override fun getApi(): String {
        return "orders/RevokeDeliveryOrder/"
    }

    private var order_id: String? = null

    fun setOrderId(orderId: String): RevokeDeliveryOrderApi {
        this.order_id = orderId
        return this
    }

    data class Bean(
        val placeholder: String? = null
    )

}
