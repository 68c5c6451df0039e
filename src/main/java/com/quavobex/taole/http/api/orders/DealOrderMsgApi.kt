/*
 * Request that processes order messages. setOrderMsgMap stores a map of order id to fee and
 * per-key order data, toJsonObject turns that map into nested JSON, and Bean models the reply's
 * code, msg and data.
 */
package com.quavobex.taole.http.api.orders

import com.hjq.http.config.IRequestApi

import org.json.JSONObject

/**
 * 处理订单接口类
 */
class DealOrderMsgApi : IRequestApi {

    override fun getApi(): String {
        return "orders/dealordermsg/"
    }

    private var orderMsgMap: Map<String, OrderMsgData> = emptyMap()

    fun setOrderMsgMap(orderMsgMap: Map<String, OrderMsgData>): DealOrderMsgApi {
        this.orderMsgMap = orderMsgMap
        return this
    }

    /**
     * 将数据转换为JSON对象
     */
    fun toJsonObject(): JSONObject {
        val jsonObject = JSONObject()
        
        // Nesting is orderId → {transportation_expenses, key → {state, addressId}}; e.g. {"A":
        // OrderMsgData(5.0, {"k": OrderData(2, "x")})} gives
        // {"A":{"transportation_expenses":5.0,"k":{"state":2,"addressId":"x"}}}, and an empty map
        // gives {}.
        orderMsgMap.forEach { (orderId, orderMsgData) ->
            val orderJson = JSONObject()
            // put with a double throws JSONException when the fee is NaN or infinite.
            orderJson.put("transportation_expenses", orderMsgData.transportationExpenses)
            
            orderMsgData.orderDataMap.forEach { (addressId, orderData) ->
                val addressJson = JSONObject()
                addressJson.put("state", orderData.state)
                addressJson.put("addressId", orderData.addressId)
                // Keyed by the inner map's key, not by orderData.addressId, and the two may
                // differ.
                orderJson.put(addressId, addressJson)
            }
            
            jsonObject.put(orderId, orderJson)
        }
        
        return jsonObject
    }

    /**
     * 响应数据类
     */
    class Bean {
        val code: Int = 0
        val msg: String = ""
        val data: Any? = null
    }

    /**
     * 处理订单数据传输对象 (DTO)
     */
    data class OrderData(
        val state: Int,
        val addressId: String
    )

    data class OrderMsgData(
        val transportationExpenses: Double,
        val orderDataMap: Map<String, OrderData>
    )
}
