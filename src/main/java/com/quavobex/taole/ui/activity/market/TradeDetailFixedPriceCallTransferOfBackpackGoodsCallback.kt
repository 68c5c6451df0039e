/*
 * Reports the outcome of the fixed-price backpack goods transfer. Success and failure each only
 * log and show a toast, and the result is never read. The activity goes only to the HttpCallback
 * base, so no screen state is refreshed here.
 */
package com.quavobex.taole.ui.activity.market

import android.util.Log
import com.hjq.http.listener.HttpCallback
import com.hjq.toast.ToastUtils
import com.quavobex.taole.http.api.market.TransferOfBackpackGoodsApi
import com.quavobex.taole.http.model.HttpData

class TradeDetailFixedPriceCallTransferOfBackpackGoodsCallback(
    activity: TradeDetailActivity
) : HttpCallback<HttpData<TransferOfBackpackGoodsApi.Bean>>(activity) {

    override fun onSucceed(result: HttpData<TransferOfBackpackGoodsApi.Bean>?) {
        Log.d("TradeDetailActivity", "背包物品交易API调用成功")
        ToastUtils.show("背包物品交易成功")
    }

    override fun onFail(e: Exception?) {
        Log.e("TradeDetailActivity", "背包物品交易API调用失败: ${e?.message}")
        ToastUtils.show("背包物品交易失败，请重试")
    }
}
