package com.quavobex.taole.ui.dialog.blindbox

import android.app.Activity
import android.util.Log
import com.hjq.http.listener.HttpCallback
import com.hjq.toast.ToastUtils
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.http.api.market.MixedConsumePeachApi
import com.quavobex.taole.http.model.HttpData

/**
 * 混合支付批量退款回调
 * 用于退还已扣除的桃子和桃花
 *
 */
class CancelMixedPaymentWithAllocationApiCallback(activity: Activity?) : HttpCallback<HttpData<MixedConsumePeachApi.Bean>>(activity as AppActivity) {

    /**
     * Here the refund outcome is only logged; a reply whose request did not succeed is logged as
     * a failure. onFail also tells the user to contact support.
     */
    override fun onSucceed(result: HttpData<MixedConsumePeachApi.Bean>?) {
        if (result != null && result.isRequestSucceed()) {
            Log.d("ConfirmOrderDialog", "混合支付批量退款成功: ${result.message}")
        } else {
            Log.e("ConfirmOrderDialog", "混合支付批量退款失败: ${result?.message}")
        }
    }

    override fun onFail(e: Exception?) {
        Log.e("ConfirmOrderDialog", "混合支付批量退款请求失败", e)
        ToastUtils.show("退款失败，请联系客服")
    }
}
