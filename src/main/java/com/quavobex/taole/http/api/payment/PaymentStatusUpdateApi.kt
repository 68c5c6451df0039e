/*
 * Builds a request that names a payment order by id and gives an update type, with chainable
 * setters and plain getters over the same private fields. Bean accepts whatever data the server
 * returns, with no fixed shape.
 */
package com.quavobex.taole.http.api.payment

import com.hjq.http.config.IRequestApi

/**
 * 支付状态更新接口
 */
class PaymentStatusUpdateApi : IRequestApi {

    /**
     * 订单Id
     */
    private var payment_order_id: String = ""

    /**
     * 更新类型
     */
    private var update_type: Int = 0

    fun setPaymentOrderId(paymentOrderId: String): PaymentStatusUpdateApi {
        this.payment_order_id = paymentOrderId
        return this
    }

    fun setUpdateType(updateType: Int): PaymentStatusUpdateApi {
        this.update_type = updateType
        return this
    }

    fun getPaymentOrderId(): String {
        return payment_order_id
    }

    fun getUpdateType(): Int {
        return update_type
    }

    override fun getApi(): String {
        return "payment/PaymentStatusUpdate/"
    }

    data class Bean(

        val data: Any? = null
    )
}
