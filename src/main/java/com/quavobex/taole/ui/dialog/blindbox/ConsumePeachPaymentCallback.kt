/*
 * Handles the reply to the request that deducts peaches for an order paid by balance. Only a reply
 * that exists and reports success goes on to builder.submitFinalOrderForBalance with the stored
 * allocation id and peach count. Every other outcome just shows a toast and submits no order.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.app.Activity
import android.util.Log
import com.hjq.http.listener.HttpCallback
import com.hjq.toast.ToastUtils
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.http.api.market.ConsumePeachApi
import com.quavobex.taole.http.model.HttpData

/**
 * 桃子消耗支付API回调
 * 处理桃子扣减的成功和失败场景
 *
 */
class ConsumePeachPaymentCallback(
    private val builder: ConfirmOrderDialog.Builder,
    private val currencyAllocationId: Int,
    private val actualPeach: Int,
    activity: Activity?
) : HttpCallback<HttpData<ConsumePeachApi.Bean>>(activity as AppActivity) {

    override fun onSucceed(result: HttpData<ConsumePeachApi.Bean>?) {
        Log.d("ddddd", "桃子消耗支付成功")
        if (result != null && result.isRequestSucceed()) {
            // 桃子扣减成功，执行最终支付
            Log.d("ddddd", "桃子扣减成功: ${result.message}")
            builder.submitFinalOrderForBalance(currencyAllocationId, actualPeach)
        } else {
            // 桃子扣减失败，提示用户
            Log.d("ddddd", "桃子扣减失败: ${result?.message}")
            val errorMsg = result?.message ?: "桃子支付失败"
            ToastUtils.show(errorMsg)
        }
    }

    override fun onFail(e: Exception?) {
        Log.d("ddddd", "桃子消耗支付失败: ${e?.message}")
        // A null exception or a null message falls back to a generic network error text.
        val errorMsg = e?.message ?: "网络异常"
        // 显示错误提示
        ToastUtils.show("桃子支付失败: $errorMsg")
    }
}
