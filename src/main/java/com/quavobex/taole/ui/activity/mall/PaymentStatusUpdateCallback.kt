/*
 * Receives the reply to a payment status update sent from checkout. The returned Bean is not read,
 * and both outcomes are only logged.
 */
package com.quavobex.taole.ui.activity.mall

import android.util.Log

/**
 * 付款状态更新回调
 */
class PaymentStatusUpdateCallback (activity: com.quavobex.taole.ui.activity.mall.OrderCheckoutActivity) : com.hjq.http.listener.HttpCallback<com.quavobex.taole.http.model.HttpData<com.quavobex.taole.http.api.payment.PaymentStatusUpdateApi.Bean>>(activity) {

    override fun onSucceed(result: com.quavobex.taole.http.model.HttpData<com.quavobex.taole.http.api.payment.PaymentStatusUpdateApi.Bean>?) {
        Log.d("TradeDetailActivity", "付款状态更新成功")
    }

    override fun onFail(e: kotlin.Exception?) {
        // A failure neither tells the user nor retries, so the checkout flow goes on either way.
        Log.e("TradeDetailActivity", "更新付款状态失败: ${e?.message}")
    }
}
