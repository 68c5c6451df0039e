package com.quavobex.taole.http.api.market

import com.hjq.http.config.IRequestApi

/**
 *     desc   : 验证当日充值或提现是否超出限额
 */
class VerifyRechargeOrWithdrawalLimitApi : IRequestApi {

    /**
     * The verifying counterpart of QueryRechargeOrWithdrawalLimitApi: code 200 allows the recharge or
     * withdrawal of fund, any other code refuses it with a message.
     */
    override fun getApi(): String {
        return "market/VerifyRechargeOrWithdrawalLimit/"
    }

    /** 金额 */
    private var fund: Int = 0
    fun setFund(fund: Int): VerifyRechargeOrWithdrawalLimitApi {
        this.fund = fund
        return this
    }

    /** 交易类型 */
    private var exchange_type: Int = 0
    fun setExchangeType(exchangeType: Int): VerifyRechargeOrWithdrawalLimitApi {
        this.exchange_type = exchangeType
        return this
    }

    /** 订单类型：1充值 2提现 */
    private var order_type: Int = 0
    fun setOrderType(orderType: Int): VerifyRechargeOrWithdrawalLimitApi {
        this.order_type = orderType
        return this
    }

    /**
     * Callers read only the envelope's code and message, so the data carries nothing they use.
     */
    class Bean
}
