/*
 * Describes a request to the orders/OdForScore/ endpoint. It carries a map from order ID to
 * purchase count and a score value, filled through chained setters, and its Bean declares no
 * fields.
 */
package com.quavobex.taole.http.api.orders

import com.hjq.http.config.IRequestApi

class OdForScoreApi : IRequestApi {
    override fun getApi(): String = "orders/OdForScore/"

    private var od_dict: Map<String, Int>? = null// {"订单ID":购买次数,"订单ID":购买次数}
    private var scores: Int? = null

    // Fluent setters that return this object
    fun setOdDict(orderDict: Map<String, Int>) = apply { this.od_dict = orderDict }
    fun setScores(scores: Int) = apply { this.scores = scores }

    // 可选：便捷方法，用于直接设置单个订单
    fun setOrder(orderId: String, quantity: Int = 1) = apply {
        // Replaces any map set earlier, so calling setOrder("A", 2) after setOdDict leaves only A
        // mapped to 2.
        this.od_dict = mapOf(orderId to quantity)
    }

    class Bean {

    }
}
