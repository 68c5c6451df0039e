/*
 * Writes the test-pay flag into global Constants when the response carries data. Null data or a
 * failed request leaves the setting untouched and is only logged.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.util.Log

import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.model.HttpData

/**
 * 支付配置回调
 */
class PayConfigCallback : OnHttpListener<HttpData<Boolean>> {
    override fun onSucceed(result: HttpData<Boolean>) {
        result.getData()?.let { isTestPay ->
            // 更新全局Constants配置
            Constants.updateTestPayConfig(isTestPay)
            Log.d("ConfirmOrderDialog", "支付配置加载成功: isTestPay=$isTestPay")
        }
    }

    override fun onFail(e: Exception?) {
        Log.e("ConfirmOrderDialog", "支付配置加载失败: ${e?.message}")
    }
}
