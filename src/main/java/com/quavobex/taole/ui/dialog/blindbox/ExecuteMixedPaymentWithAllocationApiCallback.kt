/*
 * Handles the reply to the batch request that deducts peaches and peach blossoms together. A reply
 * that exists and reports success leads to builder.submitFinalOrderForMixedWithAllocation with the
 * same ids and counts. A failed reply toasts the server message, and a transport failure toasts a
 * retry hint; neither submits the order.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.app.Activity
import android.util.Log
import com.hjq.http.listener.HttpCallback
import com.hjq.toast.ToastUtils
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.http.api.market.MixedConsumePeachApi
import com.quavobex.taole.http.model.HttpData

/**
 * 执行混合支付批量消耗回调
 * 处理桃子+桃花批量支付的API响应
 *
 */
class ExecuteMixedPaymentWithAllocationApiCallback(
    private val builder: ConfirmOrderDialog.Builder,
    private val peachId: Int,
    private val peachBlossomId: Int,
    private val peachCount: Int,
    private val peachBlossomCount: Int,
    activity: Activity?
) : HttpCallback<HttpData<MixedConsumePeachApi.Bean>>(activity as AppActivity) {

    override fun onSucceed(result: HttpData<MixedConsumePeachApi.Bean>?) {
        if (result != null && result.isRequestSucceed()) {
            Log.d("ConfirmOrderDialog", "混合支付批量消耗成功: ${result.message}")
            builder.submitFinalOrderForMixedWithAllocation(peachId, peachBlossomId, peachCount, peachBlossomCount)
        } else {
            Log.e("ConfirmOrderDialog", "混合支付批量消耗失败: ${result?.message}")
            ToastUtils.show("混合支付失败: ${result?.message}")
        }
    }

    override fun onFail(e: Exception?) {
        Log.e("ConfirmOrderDialog", "混合支付批量消耗请求失败", e)
        ToastUtils.show("混合支付请求失败，请重试")
    }
}
