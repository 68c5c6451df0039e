/*
 * Request to "market/CreateFundOrder/" built from amount, pay_way and order_type through chained
 * setters, with order_type defaulting to 1. Bean is the created order as the server returns it,
 * including its Id, fees and state.
 */
package com.quavobex.taole.http.api.market

import com.hjq.http.config.IRequestApi

class CreateFundOrderApi : IRequestApi {
    // 金额
    private var amount = 0

    // 支付方式
    private var pay_way = ""

    // 订单类型
    private var order_type = 1

    override fun getApi(): String {
        return "market/CreateFundOrder/"
    }

    fun setAmount(amount: Int): CreateFundOrderApi {
        this.amount = amount
        return this
    }

    fun setPayWay(payWay: String): CreateFundOrderApi {
        pay_way = payWay
        return this
    }

    fun setOrderType(orderType: Int): CreateFundOrderApi {
        order_type = orderType
        return this
    }

    class Bean {
        val id: String @JvmName("id") get() = Id

        // 订单Id
        var Id: String = ""

        // 订单时间
        var order_time: String = ""

        // 支付方式
        var pay_way: String = ""

        // 用户账号
        var user_account: String = ""

        var actual_fee = 0

        var actual_peach = 0

        // 匹配价
        var match_price = 0

        // 订单类型
        var order_type = 0

        var currency_allocation: Int = 0

        // 备注
        var remark: String? = null

        // 渠道来源
        var source = 0

        // 状态
        var state = 0


    }
}
