/*
 * Handles the reply to a query for an Alipay order string and hands the result back to the
 * checkout activity that made the request. A non-null payload starts payment for the stored order
 * id. A null payload or a failed request only logs and shows a toast.
 */
package com.quavobex.taole.ui.activity.mall

import android.util.Log

/**
 * 支付宝订单字符串回调
 */
class AlipayOrderStrCallback (

private val activity: com.quavobex.taole.ui.activity.mall.OrderCheckoutActivity,
private val orderId: kotlin.String

) : com.hjq.http.listener.HttpCallback<com.quavobex.taole.http.model.HttpData<com.quavobex.taole.http.api.payment.QueryAlipayOrderStrApi.Bean>>(activity) {

    override fun onSucceed(result: com.quavobex.taole.http.model.HttpData<com.quavobex.taole.http.api.payment.QueryAlipayOrderStrApi.Bean>?) {
        // The payload itself is the order string. A null result and null data both take the
        // failure branch.
        val orderStr = result?.data
        if (orderStr != null) {
            Log.d("OrderCheckoutActivity", "获取支付宝订单字符串成功: $orderStr")
            activity.startAlipayPayment(orderId, orderStr)
        } else {
            Log.e("OrderCheckoutActivity", "支付宝订单字符串为空")
            activity.toast("获取订单信息失败")
        }
    }

    override fun onFail(throwable: kotlin.Exception?) {
        Log.e("OrderCheckoutActivity", "查询支付宝订单字符串失败", throwable)
        activity.toast("获取订单信息失败: ${throwable?.message}")
    }
}
