/*
 * Builds a request for an Alipay order string from a trade number, a body, a subject and a total
 * amount, with chainable setters. seller_id and product_code have no setters and keep their
 * initial values. Bean carries the returned order string and a status code.
 */
package com.quavobex.taole.http.api.payment

import com.google.gson.annotations.SerializedName
import com.hjq.http.config.IRequestApi

/**
 * 获取支付宝支付订单信息接口
 */
class QueryAlipayOrderStrApi : IRequestApi {
    /**
     * Both properties forward to their snake_case fields. JvmName renames the accessors so the
     * generated setters do not clash on the JVM with setOutTradeNo and setTotalAmount, which take
     * the same parameter types but return this.
     */
    var outTradeNo: String
        @JvmName("outTradeNo") get() = out_trade_no
        @JvmName("outTradeNo") set(value) { out_trade_no = value }
    var totalAmount: Double
        @JvmName("totalAmount") get() = total_amount
        @JvmName("totalAmount") set(value) { total_amount = value }

    /**
     * 商户订单号
     */
    private var out_trade_no: String = ""

    /**
     * 订单描述
     */
    @set:JvmName("body") var body: String = ""

    /**
     * 商品的标题/交易标题/订单标题/订单关键字等。
     */
    @set:JvmName("subject") var subject: String = ""

    /**
     * 订单总金额
     */
    private var total_amount: Double = 0.0

    /**
     * 收款支付宝用户ID
     */
    private var seller_id: String = "YOUR_ALIPAY_SELLER_ID"

    /**
     * 销售产品码
     */
    private var product_code: String = "QUICK_MSECURITY_PAY"

    fun setOutTradeNo(outTradeNo: String): QueryAlipayOrderStrApi {
        this.out_trade_no = outTradeNo
        return this
    }

    fun setBody(body: String): QueryAlipayOrderStrApi {
        this.body = body
        return this
    }

    fun setSubject(subject: String): QueryAlipayOrderStrApi {
        this.subject = subject
        return this
    }

    fun setTotalAmount(totalAmount: Double): QueryAlipayOrderStrApi {
        this.total_amount = totalAmount
        return this
    }

    override fun getApi(): String {
        return "payment/QueryAlipayOrderStr/"
    }

    data class Bean(

        /**
         * 支付宝订单字符串
         */
        @SerializedName(value = "order_str")
        val orderStr: String = "",

        /**
         * 状态
         */
        @SerializedName(value = "status")
        val status: Int = 0
    )
}
