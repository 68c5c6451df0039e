/*
 * Receives the response to the day's currency allocation request and forwards its data to the
 * given callback. Only a non-null response with code 200 yields data, after each allocation's
 * type, id and rate are logged. A non-200 code, a null response or a transport failure each
 * produce callback(null), with a toast in the non-200 and failure cases. Each path calls the
 * callback exactly once.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.util.Log
import com.hjq.http.listener.OnHttpListener
import com.hjq.toast.ToastUtils
import com.quavobex.taole.http.api.market.GetTodayCurrencyAllocationApi
import com.quavobex.taole.http.model.HttpData

/**
 * 获取货币配置回调
 * 用于获取当日的货币配置信息，用于混合支付金额计算
 *
 */
class GetTodayCurrencyAllocationCallback(
    private val callback: (GetTodayCurrencyAllocationApi.Bean?) -> Unit
) : OnHttpListener<HttpData<GetTodayCurrencyAllocationApi.Bean>> {

    override fun onSucceed(result: HttpData<GetTodayCurrencyAllocationApi.Bean>?) {
        // 检查响应结构
        if (result != null) {
            // 检查 code 是否为 200，表示请求成功
            if (result.code == 200) {
                // Data may still be null with code 200. It is then forwarded as null and the
                // logging loop is skipped.
                val allocationInfo = result.data
                Log.d("ConfirmOrderDialog", "获取货币配置成功，配置数量：${allocationInfo?.size}")

                // 遍历所有配置信息
                if (allocationInfo != null) {
                    for (allocation in allocationInfo) {
                        val currencyType = allocation.getCurrencyType()
                        val id = allocation.id
                        val rate = allocation.rate
                        Log.d("ConfirmOrderDialog", "货币配置 - 类型：${currencyType}，ID：${id}，汇率：${rate}")
                    }
                }

                // 调用结果回调
                callback(allocationInfo)
            } else {
                // 获取失败，调用错误回调
                val msg = result.message
                Log.d("ConfirmOrderDialog", "获取货币配置失败：${msg}")
                // The server's own message is shown to the user unchanged.
                ToastUtils.show(msg)
                callback(null)
            }
        } else {
            Log.e("ConfirmOrderDialog", "获取货币配置接口返回数据为空")
            // 调用错误回调
            callback(null)
        }
    }

    override fun onFail(e: Exception?) {
        Log.e("ConfirmOrderDialog", "获取当日货币配置失败", e)
        ToastUtils.show("获取货币配置失败，请重试")
        // 调用错误回调
        callback(null)
    }
}
