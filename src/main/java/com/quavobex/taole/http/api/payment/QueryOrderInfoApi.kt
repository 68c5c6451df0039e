/*
 * Describes a query to the payment/QueryOrderInfo/ endpoint for one order, identified by the
 * number set through setOutTradeNo; Bean and its FundBillItem list model the returned order
 * details, with every amount kept as a string.
 */
package com.quavobex.taole.http.api.payment

import com.hjq.http.config.IRequestApi

class QueryOrderInfoApi : IRequestApi {

    override fun getApi(): String = "payment/QueryOrderInfo/"

    private var out_trade_no: String = ""

    /**
     * Returns this instance, so the call can be chained onto the constructor.
     */
    fun setOutTradeNo(outTradeNo: String) = apply { out_trade_no = outTradeNo }

    data class Bean(
        val buyer_logon_id: String = "",
        val buyer_open_id: String = "",
        val buyer_pay_amount: String = "",
        val fund_bill_list: List<FundBillItem> = emptyList(),
        val invoice_amount: String = "",
        val out_trade_no: String = "",
        val point_amount: String = "",
        val receipt_amount: String = "",
        val send_pay_date: String = "",
        val total_amount: String = "",
        val trade_no: String = "",
        val trade_status: String = "",
    )

    data class FundBillItem(
        val amount: String = "",
        val fund_channel: String = "",
    )
}
