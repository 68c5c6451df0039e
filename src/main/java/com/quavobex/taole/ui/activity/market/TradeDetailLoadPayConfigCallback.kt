/*
 * Loads whether test payment is on and stores the flag through Constants.updateTestPayConfig. A
 * null reply or null data leaves the stored setting unchanged. A failed request is only logged.
 */
package com.quavobex.taole.ui.activity.market

import android.util.Log
import com.hjq.http.listener.HttpCallback
import com.quavobex.taole.common.Constants
import com.quavobex.taole.http.model.HttpData

class TradeDetailLoadPayConfigCallback(
    activity: TradeDetailActivity
) : HttpCallback<HttpData<Boolean>>(activity) {

    override fun onSucceed(result: HttpData<Boolean>?) {
        result?.data?.let { isTestPay ->
            Constants.updateTestPayConfig(isTestPay)
            Log.d("OrderCheckoutActivity", "支付配置加载成功，测试支付: $isTestPay")
        }
    }

    override fun onFail(e: Exception?) {
        Log.e("OrderCheckoutActivity", "加载支付配置失败: ${e?.message}")
    }
}
