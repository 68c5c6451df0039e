/*
 * Builds a request to "market/ConsumePeach/". Its public fields start with defaults, such as
 * order_type 7 and source 2, and the chained setters override them before sending. Bean has no
 * members, so nothing is read from the reply.
 */
package com.quavobex.taole.http.api.market

import com.hjq.http.config.IRequestApi

class ConsumePeachApi : IRequestApi {

    var actual_peach: Int = 0

    var currency_allocation: Int = 0

    // 匹配价
    var match_price: Int = 0

    // 订单类型
    var order_type: Int = 7

    // 支付方式
    var pay_way: String = "盲盒消耗"

    // 渠道来源
    var source: Int = 2

    // 备注
    var remark: String = ""


    override fun getApi(): String {
        return "market/ConsumePeach/"
    }

    fun setActualPeach(actualPeach: Int): ConsumePeachApi {
        actual_peach = actualPeach
        return this
    }

    fun setOrderType(orderType: Int): ConsumePeachApi {
        order_type = orderType
        return this
    }

    fun setMatchPrice(matchPrice: Int): ConsumePeachApi {
        match_price = matchPrice
        return this
    }

    fun setPayWay(payWay: String): ConsumePeachApi {
        pay_way = payWay
        return this
    }

    @JvmName("setSource_2")
    fun setSource(source: Int): ConsumePeachApi {
        this.source = source
        return this
    }

    @JvmName("setRemark_2")
    fun setRemark(remark: String): ConsumePeachApi {
        this.remark = remark
        return this
    }

    fun setCurrencyAllocation(currencyAllocation: Int): ConsumePeachApi {
        this.currency_allocation = currencyAllocation
        return this
    }

    class Bean
}
