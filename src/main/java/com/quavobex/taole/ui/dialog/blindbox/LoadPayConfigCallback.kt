/*
 * Copies the backend's test-pay flag into the shared Constants when the config request succeeds. A
 * null flag or a failed request is only logged and leaves Constants unchanged.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.util.Log
import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.model.HttpData

/**
 * 加载支付配置回调类。用于处理获取后台支付配置的网络请求回调。
 */
class LoadPayConfigCallback : OnHttpListener<HttpData<Boolean>> {

    override fun onSucceed(result: HttpData<Boolean>) {
        result.data?.let { isTestPay ->
            // 更新 Constants 中的支付配置
            Constants.updateTestPayConfig(isTestPay)

            Log.d("ConfirmOrderDialog", "支付配置加载成功: isTestPay=$isTestPay")
        }
    }

    override fun onFail(e: Exception?) {
        Log.e("ConfirmOrderDialog", "支付配置加载失败: ${e?.message}")
    }
}
