/*
 * Handles the reply to refusing a bid: the loading dialog is hidden in every outcome, a successful
 * request toasts the refused user's nickname and reloads the trade detail, and a rejected one
 * shows the server's message.
 */
package com.quavobex.taole.ui.activity.market

import android.util.Log
import com.hjq.http.listener.HttpCallback
import com.quavobex.taole.http.api.market.RefuseBiddingApi

/**
 * 拒绝出价回调
 */
class RefuseBiddingCallback(
    private val activity: TradeDetailActivity,
    private val nickname: String
) : HttpCallback<com.quavobex.taole.http.model.HttpData<RefuseBiddingApi.Bean>>(activity) {
    
    override fun onSucceed(result: com.quavobex.taole.http.model.HttpData<RefuseBiddingApi.Bean>?) {
        activity.hideDialog()
        // A null result only hides the dialog, with no toast and no reload.
        if (result != null) {
            if (result.isRequestSucceed) {
                // 拒绝出价成功，显示成功消息
                activity.toast("已成功拒绝用户 $nickname 的出价")
                activity.loadTradeDetailData() // 刷新交易详情
            } else {
                activity.toast(result.message)
            }
        }
    }
    
    override fun onFail(e: Exception?) {
        activity.hideDialog()
        Log.e("TradeDetailActivity", "拒绝出价失败: ${e?.message}")
        // 显示错误消息
        activity.toast("拒绝出价失败，请稍后重试")
    }
}
