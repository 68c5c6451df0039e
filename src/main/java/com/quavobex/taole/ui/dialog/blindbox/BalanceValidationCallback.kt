/*
 * Turns the HTTP result of a balance check into a (passed, message) callback. A response with code
 * 200 reports true, and any other or null response reports false. A failed request reports false
 * with the exception message.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.app.Activity
import android.util.Log

import com.hjq.http.listener.HttpCallback
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.http.api.market.ValidateBalanceApi
import com.quavobex.taole.http.model.HttpData

/**
 * 余额验证回调
 */
class BalanceValidationCallback(
    private val onValidationResult: (Boolean, String?) -> Unit,
    activity: Activity?
) : HttpCallback<HttpData<ValidateBalanceApi.Bean>>(activity as AppActivity) {
    
    public override fun onSucceed(result: HttpData<ValidateBalanceApi.Bean>?) {
        Log.d("TradeDetailActivity", "桃子余额验证成功")
        if (result?.getCode() == 200) {
            onValidationResult(true, result?.getMessage())
        } else {
            onValidationResult(false, result?.getMessage())
        }
    }
    
    public override fun onFail(e: Exception?) {
        Log.e("TradeDetailActivity", "桃子余额验证失败: ${e?.message}")
        // The user-facing insufficient-balance text is used only when the exception carries no
        // message.
        val errorMessage = e?.message ?: "余额不足，请进行充值"
        onValidationResult(false, errorMessage)
    }
}
