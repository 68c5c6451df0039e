/*
 * Request that changes sku order state. setSkuQuantityMap copies sku-to-quantity pairs into an
 * internal map and drops earlier ones, and toJsonObject emits them as a flat Gson object, e.g.
 * {"s1": 2}.
 */
package com.quavobex.taole.http.api.orders

import com.google.gson.JsonObject
import com.hjq.http.config.IRequestApi

/**
 * 处理单品订单状态接口
 */
class DealSkuOrderStateApi : IRequestApi {
    override fun getApi(): String {
        return "orders/dealskuorderstate/"
    }

    private val skuData = mutableMapOf<String, Int>()

    fun setSkuQuantityMap(skuQuantityMap: Map<String, Int>): DealSkuOrderStateApi {
        skuData.clear()
        // The entries are copied, so later changes to the caller's map do not reach this request.
        skuData.putAll(skuQuantityMap)
        return this
    }

    /**
     * 以json类返回数据
     */
    fun toJsonObject(): JsonObject {
        val jsonObject = JsonObject()
        skuData.forEach { (key, value) ->
            jsonObject.addProperty(key, value)
        }
        return jsonObject
    }

    /**
     * 响应的消息类
     */
    class Bean() {
        var orderId: String? = null
    }
}
