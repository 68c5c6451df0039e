/*
 * Receives the reply to a payment-status update and only logs success or failure; the activity
 * goes to the base HttpCallback but is not kept, and nothing is shown to the user.
 */
package com.quavobex.taole.ui.activity.market

import android.util.Log
import com.hjq.http.listener.HttpCallback

/**
 * 更新付款状态回调
 */
class UpdatePaymentStatusCallback(
    activity: TradeDetailActivity
) : HttpCallback<com.quavobex.taole.http.model.HttpData<com.quavobex.taole.http.api.payment.PaymentStatusUpdateApi.Bean>>(activity) {
    
    override fun onSucceed(result: com.quavobex.taole.http.model.HttpData<com.quavobex.taole.http.api.payment.PaymentStatusUpdateApi.Bean>?) {
        Log.d("TradeDetailActivity", "付款状态更新成功")
    }
    
    override fun onFail(e: Exception?) {
        Log.e("TradeDetailActivity", "更新付款状态失败: ${e?.message}")
    }
}
