/*
 * Handles the reply to withdrawing an item from the market: success returns RESULT_OK to the
 * caller and closes the activity, while failure logs and toasts.
 */
package com.quavobex.taole.ui.activity.market

import android.util.Log
import com.hjq.http.listener.HttpCallback
import com.hjq.toast.ToastUtils
import com.quavobex.taole.http.api.market.RevokeGoodsMarketApi

/**
 * 撤销集市回调
 */
class RevokeGoodsMarketCallback(
    private val activity: TradeDetailActivity
) : HttpCallback<com.quavobex.taole.http.model.HttpData<RevokeGoodsMarketApi.Bean>>(activity) {

    /**
     * The result body is not inspected, so any reply reaching onSucceed counts as a successful
     * withdrawal.
     */
    override fun onSucceed(result: com.quavobex.taole.http.model.HttpData<RevokeGoodsMarketApi.Bean>?) {
        Log.d("TradeDetailActivity", "撤销集市成功")
        ToastUtils.show("撤回赏品成功")
        activity.setResult(android.app.Activity.RESULT_OK)
        activity.finish() // 关闭页面
    }

    override fun onFail(e: Exception?) {
        Log.e("TradeDetailActivity", "撤销集市失败: ${e?.message}")
        ToastUtils.show("撤销失败，请重试")
    }
}
