/*
 * Handles the reply to a request that withdraws a bid. Both paths hide the loading dialog first. A
 * reply marked as succeeded makes the activity reload the trade detail; any other reply shows the
 * server's message as a toast.
 */
package com.quavobex.taole.ui.activity.market

import android.util.Log
import com.hjq.http.listener.HttpCallback
import com.quavobex.taole.http.api.market.CancelBiddingApi
import com.quavobex.taole.http.model.HttpData

class TradeDetailCancelBiddingCallback(
    private val activity: TradeDetailActivity
) : HttpCallback<HttpData<CancelBiddingApi.Bean>>(activity) {

    override fun onSucceed(result: HttpData<CancelBiddingApi.Bean>?) {
        activity.hideDialog()
        // A null result does nothing further, and the dialog is already hidden.
        result?.let {
            if (it.isRequestSucceed()) {
                // 重新从服务器拉取数据
                activity.loadTradeDetailData()
            } else {
                activity.toast(it.message)
            }
        }
    }

    override fun onFail(e: Exception?) {
        activity.hideDialog()
        Log.e("TradeDetailActivity", "撤回出价失败: ${e?.message}")
        activity.toast("撤回出价失败，请稍后重试")
    }
}
