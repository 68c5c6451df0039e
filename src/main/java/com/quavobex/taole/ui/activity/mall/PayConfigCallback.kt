/*
 * Loads whether test payment is on and stores the flag globally through
 * Constants.updateTestPayConfig.
 */
package com.quavobex.taole.ui.activity.mall

import android.util.Log

/**
 * 支付配置回调
 */
class PayConfigCallback (activity: com.quavobex.taole.ui.activity.mall.OrderCheckoutActivity) : com.hjq.http.listener.HttpCallback<com.quavobex.taole.http.model.HttpData<kotlin.Boolean>>(activity) {

    override fun onSucceed(result: com.quavobex.taole.http.model.HttpData<kotlin.Boolean>?) {
        // A null result or null data leaves the existing setting untouched. Only a present
        // Boolean, true or false, is written.
        result?.data?.let { isTestPay ->
            com.quavobex.taole.common.Constants.updateTestPayConfig(isTestPay)
            Log.d("OrderCheckoutActivity", "支付配置加载成功，测试支付: $isTestPay")
        }
    }

    override fun onFail(e: kotlin.Exception?) {
        // A failure only logs, so the earlier test-pay setting stays in effect.
        Log.e("OrderCheckoutActivity", "加载支付配置失败: ${e?.message}")
    }
}
