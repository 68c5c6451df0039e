/*
 * Handles the reply to a request that places a bid. When the reply carries data, the activity
 * reloads the trade detail. A null reply or null data logs an error and shows the same retry toast
 * as a failed request.
 */
package com.quavobex.taole.ui.activity.market

import android.util.Log
import com.hjq.http.listener.HttpCallback
import com.hjq.toast.ToastUtils
import com.quavobex.taole.http.api.market.ParticipateBiddingApi
import com.quavobex.taole.http.model.HttpData

class TradeDetailParticipateInBiddingCallback(
    private val activity: TradeDetailActivity
) : HttpCallback<HttpData<ParticipateBiddingApi.Bean>>(activity) {

    override fun onSucceed(result: HttpData<ParticipateBiddingApi.Bean>?) {
        result?.data?.let {
            // 重新从服务器拉取数据
            activity.loadTradeDetailData()
        } ?: run {
            Log.e("TradeDetailActivity", "参与竞拍返回数据为空")
            ToastUtils.show("出价失败，请重试")
        }
    }

    override fun onFail(e: Exception?) {
        Log.e("TradeDetailActivity", "参与竞拍失败: ${e?.message}")
        ToastUtils.show("出价失败，请重试")
    }
}
