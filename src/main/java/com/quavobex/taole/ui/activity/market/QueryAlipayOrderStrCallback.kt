/*
 * Starts Alipay payment from a server reply: the loading dialog is hidden first, then a non-empty
 * order string is handed to AlipayPaymentManager with a follow-up callback carrying amount and
 * order number, otherwise a toast reports failure.
 */
package com.quavobex.taole.ui.activity.market

import android.util.Log
import com.hjq.http.listener.HttpCallback
import com.quavobex.taole.alipay.AlipayPaymentManager

/**
 * 支付宝订单字符串查询回调
 * 处理获取支付宝订单字符串的回调
 */
class QueryAlipayOrderStrCallback(
    private val activity: TradeDetailActivity,
    private val amount: String,
    private val orderNo: String
) : HttpCallback<com.quavobex.taole.http.model.HttpData<com.quavobex.taole.http.api.payment.QueryAlipayOrderStrApi.Bean>>(activity) {

    override fun onSucceed(result: com.quavobex.taole.http.model.HttpData<com.quavobex.taole.http.api.payment.QueryAlipayOrderStrApi.Bean>?) {
        activity.hideDialog()
        
        val data = result?.data
        // A null data body and a null or empty order string both lead to the same failure toast.
        if (data != null && !data.orderStr.isNullOrEmpty()) {
            AlipayPaymentManager(activity).pay(
                data.orderStr,
                TradeDetailAlipayPaymentCallback(activity, amount, orderNo)
            )
        } else {
            activity.toast("获取支付宝订单字符串失败")
        }
    }

    override fun onFail(e: Exception?) {
        activity.hideDialog()
        activity.toast("网络请求失败: ${e?.message}")
        Log.e("TradeDetail", "获取支付宝订单字符串失败", e)
    }
}
