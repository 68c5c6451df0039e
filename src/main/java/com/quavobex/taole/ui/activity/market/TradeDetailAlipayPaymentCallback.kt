/*
 * Receives the outcome of an Alipay payment for a trade, and keeps the amount and order number
 * given when the payment was started. Success can lead to the activity's exchange call. Failure
 * has the activity update the payment status. Cancel and processing results are ignored.
 */
package com.quavobex.taole.ui.activity.market

import android.util.Log
import com.quavobex.taole.alipay.AlipayPaymentManager
import com.quavobex.taole.alipay.PayResult

class TradeDetailAlipayPaymentCallback(
    private val activity: TradeDetailActivity,
    private val amount: String,
    private val orderNo: String
) : AlipayPaymentManager.PaymentCallback {

    override fun onPaySuccess(payResult: PayResult?) {
        // 支付成功，调用peach-exchange接口
        Log.d("TradeDetail", "支付成功: ${payResult.toString()}")
        Log.d("TradeDetail", "商户订单号: ${payResult?.outTradeNo}")
        Log.d("TradeDetail", "支付宝交易号: ${payResult?.tradeNo}")
        Log.d("TradeDetail", "订单金额: ${payResult?.totalAmount}")
        Log.d("TradeDetail", "应用ID: ${payResult?.appId}")
        Log.d("TradeDetail", "卖家ID: ${payResult?.sellerId}")
        Log.d("TradeDetail", "原始result字段: ${payResult?.getResult()}")
        // Uses the merchant order number from the result, not the stored orderNo. If the result or
        // its outTradeNo is null, no exchange call is made.
        payResult?.outTradeNo?.let { activity.callPeachExchangeApi(it, amount) }
    }

    override fun onPayFailed(payResult: PayResult?, errorMsg: String?) {
        // 支付失败
        Log.d("TradeDetail", "支付失败${payResult.toString()}")
        // Uses the order number given at construction, so this step runs even when payResult is
        // null.
        activity.updatePaymentStatus(orderNo)
    }

    override fun onPayCancel(payResult: PayResult?) {
        // 支付取消
    }

    override fun onPayProcessing(payResult: PayResult?) {
        // 支付处理中
    }
}
