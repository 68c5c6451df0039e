/*
 * Listener for the payment status update that only logs the outcome. The response body is never
 * read, and no caller is notified either way.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.util.Log
import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.http.api.payment.PaymentStatusUpdateApi
import com.quavobex.taole.http.model.HttpData

/**
 * 支付状态更新回调类。用于处理更新订单支付状态的网络请求回调。
 */
class UpdatePaymentStatusCallback : OnHttpListener<HttpData<PaymentStatusUpdateApi.Bean>> {
    override fun onSucceed(result: HttpData<PaymentStatusUpdateApi.Bean>?) {
        Log.d("TradeDetailActivity", "付款状态更新成功")
    }

    override fun onFail(e: Exception?) {
        Log.e("TradeDetailActivity", "更新付款状态失败: ${e?.message}")
    }
}
