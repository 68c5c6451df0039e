/*
 * Forwards the daily recharge/withdrawal limit query to a caller-supplied function. It passes the
 * data when the response code is 200 and null otherwise. Non-200 responses and request failures
 * also show a toast, while a null response only logs. The callback runs once on every path.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.util.Log

import com.hjq.http.listener.OnHttpListener
import com.hjq.toast.ToastUtils
import com.quavobex.taole.http.api.market.QueryRechargeOrWithdrawalLimitApi
import com.quavobex.taole.http.model.HttpData

/**
 * 充值提现上限查询回调
 */
class RechargeLimitCallback(
    private val callback: (QueryRechargeOrWithdrawalLimitApi.Bean?) -> Unit
) : OnHttpListener<HttpData<QueryRechargeOrWithdrawalLimitApi.Bean>> {
    override fun onSucceed(result: HttpData<QueryRechargeOrWithdrawalLimitApi.Bean>?) {
        result?.let {
            if (it.getCode() == 200) {
                val data = it.getData()
                Log.d("ConfirmOrderDialog", "查询成功，限制数量：${data?.restriction}")
                // The data passed on may itself be null even when the code is 200.
                callback(data)
            } else {
                Log.d("ConfirmOrderDialog", "查询失败：${it.getMessage()}")
                ToastUtils.show(it.getMessage())
                callback(null)
            }
        } ?: run {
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
