/*
 * Checks a balance-validation reply and reports the outcome through the onValidationResult lambda
 * as a pass flag plus a message, so the caller decides what to do next.
 */
package com.quavobex.taole.ui.activity.market

import android.util.Log
import com.hjq.http.listener.HttpCallback

/**
 * 桃子余额验证回调类
 */
class ValidateBalanceCallback(
    activity: TradeDetailActivity,
    private val onValidationResult: (Boolean, String?) -> Unit
) : HttpCallback<com.quavobex.taole.http.model.HttpData<com.quavobex.taole.http.api.market.ValidateBalanceApi.Bean>>(activity) {
    
    override fun onSucceed(result: com.quavobex.taole.http.model.HttpData<com.quavobex.taole.http.api.market.ValidateBalanceApi.Bean>?) {
        Log.d("TradeDetailActivity", "桃子余额验证成功")
        
        // Only a code of 200 passes; any other code or a null result reports false with the server
        // message, which may itself be null.
        if (result?.code == 200) {
            // 如果code是200，说明验证通过
            onValidationResult(true, result.message)
        } else {
            onValidationResult(false, result?.message)
        }
    }
    
    override fun onFail(e: Exception?) {
        Log.e("TradeDetailActivity", "桃子余额验证失败: ${e?.message}")
        
        val errorMessage = e?.message ?: "余额不足，请进行充值"
        
        onValidationResult(false, errorMessage)
    }
}
