package com.quavobex.taole.http.api.market

import com.hjq.http.config.IRequestApi

/**
 * In ConsumeItem, callers must give match_price, currency_allocation, actual_peach, remark and
 * currency_type; source, order_type and pay_way have defaults.
 */
class MixedConsumePeachApi : IRequestApi, com.quavobex.taole.http.model.EncryptedApi {

    // Its items go as the request's own JSON array (json()); encryption would send this empty object instead.
    override fun needEncryption(): Boolean = false

    // 接口路径
    override fun getApi(): String = "market/ConsumePeach/"

    // 定义 ConsumeItem 数据类
    data class ConsumeItem(
        val match_price: Int,
        val currency_allocation: Int,
        val actual_peach: Int,
        val remark: String,
        val source: Int = 2,
        val order_type: Int = 7,
        val pay_way: String = "盲盒消耗",
        val currency_type: String,
    ) {
        // The argument names ConfirmOrderDialog uses (orderId is the single box id sent as remark).
        constructor(orderId: String, count: Int, currencyAllocationId: Int, matchPrice: Int, source_2: Int = 2, orderType: Int = 7, payWay: String = "盲盒消耗", currency: String) :
            this(match_price = matchPrice, currency_allocation = currencyAllocationId, actual_peach = count, remark = orderId, source = source_2, order_type = orderType, pay_way = payWay, currency_type = currency)
    }

    // 响应数据类
    class Bean
}
