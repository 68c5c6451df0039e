/*
 * Reports a balance check to onValidationResult as a flag and a message. A response with code 200
 * gives true and the server message. A null response or any other code gives false. A network
 * failure gives false with the exception message or a default recharge prompt.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.app.Activity
import android.util.Log
import com.hjq.http.listener.HttpCallback
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.http.api.market.ValidateBalanceApi
import com.quavobex.taole.http.model.HttpData

/**
 * 桃子余额验证回调类。用于处理验证用户桃子余额的网络请求回调。
 *
 * @param onValidationResult 验证结果回调函数，接收验证结果和错误信息
 */
class ValidateBalanceCallback(private val onValidationResult: (Boolean, String?) -> Unit, activity: Activity?)
    : HttpCallback<HttpData<ValidateBalanceApi.Bean>>(activity as AppActivity) {

    override fun onSucceed(result: HttpData<ValidateBalanceApi.Bean>?) {
        Log.d("TradeDetailActivity", "桃子余额验证成功")
        // A null result and a non-200 code take the same false branch. The message is null for a
        // null result.
        if (result != null && result.code == 200) {
            // 验证成功，调用处理结果
            onValidationResult(true, result.message)
        }else{
            // 验证失败，调用处理结果
            onValidationResult(false, result?.message)
        }
    }

    override fun onFail(e: Exception?) {
        Log.e("TradeDetailActivity", "桃子余额验证失败: ${e?.message}")
        // An exception with a null message, or a null exception, falls back to the fixed text
        // asking the user to recharge.
        val errorMessage = e?.message ?: "余额不足，请进行充值"
        // 验证失败，调用处理结果
        onValidationResult(false, errorMessage)
    }

}
