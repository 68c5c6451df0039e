package com.quavobex.taole.ui.dialog.blindbox

import android.app.Activity
import android.util.Log
import com.hjq.http.listener.HttpCallback
import com.hjq.toast.ToastUtils
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.http.api.market.ConsumePeachApi
import com.quavobex.taole.http.model.HttpData

/**
 * 取消桃子支付API回调
 * 用于退还已扣减的桃子数量
 *
 */
class CancelConsumePeachPaymentCallback(activity: Activity?) : HttpCallback<HttpData<ConsumePeachApi.Bean>>(activity as AppActivity) {

    /**
     * A success is only logged. A failure is logged and also tells the user to contact support.
     * Nothing is retried.
     */
    override fun onSucceed(result: HttpData<ConsumePeachApi.Bean>?) {
        Log.d("ddddd", "桃子退还成功")
    }

    override fun onFail(e: Exception?) {
        Log.d("ddddd", "桃子退还失败: ${e?.message}")
        ToastUtils.show("桃子退回失败，请联系客服")
    }
}
