/*
 * Carries a payment-result notice to the orders/notepaymsg endpoint. Callers chain the setters to
 * fill in the transaction and trade numbers, the result and return codes, the total fee, the end
 * time and the raw data, then hand the object on as an IRequestApi. Bean holds the reply's code,
 * message and untyped data.
 */
package com.quavobex.taole.http.api.orders

import com.hjq.http.config.IRequestApi

class NotePayMsgApi : IRequestApi {
    override fun getApi(): String = "orders/notepaymsg"

    private var transaction_id: String? = null
    private var out_trade_no: String? = null
    private var result_code: String? = null
    private var return_code: String? = null
    private var total_fee: Int? = null
    private var time_end: String? = null
    private var raw_data: String? = null


    // Fluent setters that return this object
    fun setTransactionId(transactionId: String?) = apply { this.transaction_id = transactionId }
    fun setOutTradeNo(outTradeNo: String?) = apply { this.out_trade_no = outTradeNo }
    fun setResultCode(resultCode: String?) = apply { this.result_code = resultCode }
    fun setReturnCode(returnCode: String?) = apply { this.return_code = returnCode }
    fun setTotalFee(totalFee: Int?) = apply { this.total_fee = totalFee }
    fun setTimeEnd(timeEnd: String?) = apply { this.time_end = timeEnd }
    fun setRawData(rawData: String?) = apply { this.raw_data = rawData }

    /**
     * Bean has getters but no setters, so its fields stay null unless something outside this class
     * writes them directly.
     */
    class Bean {
        private var code: Int? = null
        private var msg: String? = null

        private var data: Any? = null

        fun getCode(): Int? = code
        fun getMsg(): String? = msg
        fun getData(): Any? = data

    }
}
