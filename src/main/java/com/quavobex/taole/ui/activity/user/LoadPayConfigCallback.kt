/*
 * Passes the Boolean payload of a successful response to Constants.updateTestPayConfig and logs
 * it. A null result or null data changes nothing, and a failure is only logged.
 */
package com.quavobex.taole.ui.activity.user

import android.util.Log
import com.hjq.http.listener.HttpCallback
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.model.HttpData

class LoadPayConfigCallback(activity: OrderDetailActivity) :
    HttpCallback<HttpData<Boolean>>(activity) {

    override fun onSucceed(result: HttpData<Boolean>?) {
        result?.data?.let { payConfig ->
            Constants.updateTestPayConfig(payConfig)
            Log.d("OrderCheckoutActivity", "支付配置加载成功，测试支付: $payConfig")
        }
    }

    override fun onFail(e: Exception?) {
        Log.e("OrderCheckoutActivity", "加载支付配置失败: ${e?.message}")
    }
}
