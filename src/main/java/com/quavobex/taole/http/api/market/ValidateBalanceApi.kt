package com.quavobex.taole.http.api.market

import com.hjq.http.config.IRequestApi

/**
 *     desc   : 验证桃子余额是否足够支付本次交易
 */
class ValidateBalanceApi : IRequestApi {

    /**
     * Answers code 200 when the user's peach balance covers transaction_peach, otherwise an error code and a
     * message such as "余额不足".
     */
    override fun getApi(): String {
        return "market/ValidateBalance/"
    }

    /** 本次交易所需桃子数 */
    private var transaction_peach: Int = 0
    fun setTransactionPeach(transactionPeach: Int): ValidateBalanceApi {
        this.transaction_peach = transactionPeach
        return this
    }

    /**
     * Callers read only the envelope's code and message, so the data carries nothing they use.
     */
    class Bean
}
