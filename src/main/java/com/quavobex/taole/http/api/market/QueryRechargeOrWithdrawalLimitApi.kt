/*
 * Builds the request for market/QueryRechargeOrWithdrawalLimit/, with order_type and exchange_type
 * each set through a setter that returns the same instance. Its Bean describes one limit entry
 * with a time window, rate, price and restriction.
 */
package com.quavobex.taole.http.api.market

import com.hjq.http.config.IRequestApi

/**
 *     desc   : 查询充值或提现限额
 */
class QueryRechargeOrWithdrawalLimitApi : IRequestApi {

    override fun getApi(): String {
        return "market/QueryRechargeOrWithdrawalLimit/"
    }

    /**
     * Both order_type and exchange_type start at 0 when their setter is not called.
     */
    private var order_type: Int = 0
    fun setOrderType(orderType: Int): QueryRechargeOrWithdrawalLimitApi {
        this.order_type = orderType
        return this
    }

    private var exchange_type: Int = 0
    fun setExchangeType(exchangeType: Int): QueryRechargeOrWithdrawalLimitApi {
        this.exchange_type = exchangeType
        return this
    }


    data class Bean(
        val Id: Int = 0,
        val create_time: String = "",
        val currency_allocation_account: String = "",
        val currency_restrictions_account: String = "",
        val effective_begin_time: String = "",
        val effective_end_time: String = "",
        val exchange_rate: Double = 1.0,
        val exchange_type: Int = 0,
        val name: String = "",
        val price: Double = 0.0,
        val restriction: Int = 0,
        val state: Int = 0
    ) {
        val id: Int @JvmName("id") get() = Id
    }

}
