/*
 * Listens to a payment-status update request whose outcome is only logged. Neither success nor
 * failure triggers further action or user feedback.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.util.Log

import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.http.api.payment.PaymentStatusUpdateApi
import com.quavobex.taole.http.model.HttpData

/**
 * 支付状态回调
 */
class PaymentStatusCallback : OnHttpListener<HttpData<PaymentStatusUpdateApi.Bean>> {
    override fun onSucceed(result: HttpData<PaymentStatusUpdateApi.Bean>?) {
        Log.d("TradeDetailActivity", "付款状态更新成功")
    }
    
    override fun onFail(e: Exception?) {
        Log.e("TradeDetailActivity", "更新付款状态失败: ${e?.message}")
    }
}
