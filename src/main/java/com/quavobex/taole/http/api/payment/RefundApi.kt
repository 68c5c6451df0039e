/*
 * Describes a refund request to the payment/Refund/ endpoint, carrying an order number and an
 * amount set through two chainable setters; Bean models the refund result, and its
 * RefundDetailItem list holds an amount per fund channel.
 */
package com.quavobex.taole.http.api.payment

import com.hjq.http.config.IRequestApi

class RefundApi : IRequestApi {

    override fun getApi(): String = "payment/Refund/"

    private var out_trade_no: String = ""
    /**
     * Stays 0.0 unless setRefundAmount is called before the request is sent.
     */
    private var refund_amount: Double = 0.0

    fun setOutTradeNo(outTradeNo: String) = apply { out_trade_no = outTradeNo }
    fun setRefundAmount(refundAmount: Double) = apply { refund_amount = refundAmount }

    class Bean {

        var trade_no: String = ""
        var out_trade_no: String = ""
        var buyer_logon_id: String = ""
        var fund_change: String = ""
        var refund_fee: String = ""

        /** 退款支付时间 */
        var gmt_refund_pay: String = ""

        var refund_detail_item_list: List<RefundDetailItem> = emptyList()
        var send_back_fee: String = ""
        var buyer_open_id: String = ""

    }

    class RefundDetailItem {
        var fund_channel: String = ""
        var amount: String = ""
    }

}
