/*
 * Describes the peach exchange request: a recharge order id is stored through a chained setter and
 * can be read back, and Bean is a code, data and msg envelope whose defaults read as a success
 * with no data.
 */
package com.quavobex.taole.http.api.market

import com.hjq.http.config.IRequestApi

/**
 * 桃子兑换接口
 */
class PeachExchangeApi : IRequestApi {

    override fun getApi(): String = "market/PeachExchange/"

    data class Bean(
        val code: Int = 200,
        val data: Any? = null,
        val msg: String = "success"
    )

    /** 充值ID */
    fun setRechargeOrderId(rechargeOrderId: String): PeachExchangeApi {
        this.recharge_order_id = rechargeOrderId
        return this
    }

    /** 获取充值ID */
    fun getRechargeOrderId(): String {
        return recharge_order_id
    }

    private var recharge_order_id: String = ""
}
