/*
 * Describes a request that creates a payment order from an amount and an order type, with
 * chainable setters so it can be built in one expression and sent to the path given by getApi.
 * Bean models the order the server returns, with its state, amounts, times and a list of
 * FundBillItem entries that split the funding by channel.
 */
package com.quavobex.taole.http.api.payment

import com.hjq.http.config.IRequestApi

/**
 * 创建支付订单接口
 */
class CreatePaymentOrderApi : IRequestApi {
    /**
     * Forwards to the private order_type field. JvmName on both accessors stops the generated
     * setter from clashing on the JVM with setOrderType(Int), which takes the same parameter but
     * returns this instance.
     */
    var orderType: Int
        @JvmName("orderType") get() = order_type
        @JvmName("orderType") set(value) { order_type = value }

    /**
     * 订单金额
     */
    @set:JvmName("amount") var amount: Double = 0.0

    /**
     * 订单类型
     */
    private var order_type: Int = 1

    /**
     * Returns this so calls chain, e.g. CreatePaymentOrderApi().setAmount(9.9).setOrderType(2).
     */
    fun setAmount(amount: Double): CreatePaymentOrderApi {
        this.amount = amount
        return this
    }

    fun setOrderType(orderType: Int): CreatePaymentOrderApi {
        this.order_type = orderType
        return this
    }

    override fun getApi(): String {
        return "payment/CreatePaymentOrder/"
    }

    data class Bean(
        val Id: String = "",

        /**
         * 订单金额
         */
        val amount: Double = 0.0,

        /**
         * 商品描述
         */
        val body: String? = null,

        /**
         * 买家已支付金额
         */
        val buyer_pay_amount: String? = null,

        /**
         * 订单创建时间
         */
        val create_time: String = "",

        /**
         * 交易信息
         */
        val fund_bill_list: List<FundBillItem>? = null,

        /**
         * 发票金额
         */
        val invoice_amount: String? = null,

        /**
         * 订单状态
         */
        val order_state: Int = 0,

        /**
         * 订单类型
         */
        val order_type: Int = 0,

        val payment_code: String? = null,

        val point_amount: String? = null,

        /**
         * 实收金额
         */
        val receipt_amount: String? = null,

        val refund_amount: String? = null,

        /**
         * 已退款金额
         */
        val refunded_amount: Double = 0.0,

        /**
         * 退款详情
         */
        val refunded_amount_json: String? = null,

        val send_back_fee: String? = null,

        /**
         * 订单标题
         */
        val subject: String? = null,

        /**
         * 订单更新时间
         */
        val update_time: String = "",

        /**
         * 用户帐号
         */
        val user_account: String = ""
    ) {
        /**
         * Lower-case alias for Id, renamed on the JVM because the getter of Id already takes the
         * name getId.
         */
        val id: String @JvmName("id") get() = Id
    }

    data class FundBillItem(

        /**
         * 金额
         */
        val amount: String = "",

        /**
         * 支付渠道
         */
        val fund_channel: String = ""
    )
}
