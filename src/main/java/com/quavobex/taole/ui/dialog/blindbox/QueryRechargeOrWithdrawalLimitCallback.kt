/*
 * Reduces the daily recharge and withdrawal limit query to one call of callback. It passes the
 * Bean when the code is 200, and null in every other case. Each of the four paths, including a
 * network failure, invokes callback exactly once. Only the non-200 path and the failure path show
 * a toast.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.util.Log
import com.hjq.http.listener.OnHttpListener
import com.hjq.toast.ToastUtils
import com.quavobex.taole.http.api.market.QueryRechargeOrWithdrawalLimitApi
import com.quavobex.taole.http.model.HttpData

/**
 * 查询充值或提现限制回调类。
 * 用于处理查询当日充值提现上限的网络请求回调。
 *
 * @param callback 查询结果回调函数
 */
class QueryRechargeOrWithdrawalLimitCallback(
    private val callback: (QueryRechargeOrWithdrawalLimitApi.Bean?) -> Unit
) : OnHttpListener<HttpData<QueryRechargeOrWithdrawalLimitApi.Bean>> {

    override fun onSucceed(result: HttpData<QueryRechargeOrWithdrawalLimitApi.Bean>?) {
        if (result != null) {
            // Only code 200 counts as success. Any other code, for example 500, shows the server
            // message as a toast and yields null.
            if (result.code == 200) {
                // data may itself be null even with code 200, and it is passed on unchanged.
                val bean = result.data
                Log.d("ConfirmOrderDialog", "查询成功，限制数量：${bean?.restriction}")
                callback(bean)
            } else {
                Log.d("ConfirmOrderDialog", "查询失败：${result.message}")
                ToastUtils.show(result.message)
                callback(null)
            }
        } else {
            Log.e("ConfirmOrderDialog", "查询接口返回数据为空")
            callback(null)
        }
    }

    override fun onFail(e: Exception?) {
        Log.e("ConfirmOrderDialog", "查询当日充值提现上限失败", e)
        ToastUtils.show("查询失败，请重试")
        callback(null)
    }
}
