/*
 * Handles the reply to the market confirm-trade request sent for one participant. On success it
 * hides the loading dialog and shows a toast. It then starts the backpack goods transfer for that
 * same participant and auction type, and reloads the trade detail. On failure it hides the dialog
 * and shows a retry toast.
 */
package com.quavobex.taole.ui.activity.market

import android.util.Log
import com.hjq.http.listener.HttpCallback
import com.hjq.toast.ToastUtils
import com.quavobex.taole.http.api.market.TransferAccountsApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.adapter.TradeDetailParticipantAdapter

class TradeDetailCallTransferAccountsCallback(
    private val activity: TradeDetailActivity,
    private val item: TradeDetailParticipantAdapter.ParticipantItem,
    private val auctionType: Int
) : HttpCallback<HttpData<TransferAccountsApi.Bean>>(activity) {

    override fun onSucceed(result: HttpData<TransferAccountsApi.Bean>?) {
        activity.hideDialog()
        Log.d("TradeDetailActivity", "集市确认交易API调用成功")
        ToastUtils.show("交易确认成功")
        // 继续调用 transferOfBackpackGoods 接口
        activity.callTransferOfBackpackGoodsApi(item, auctionType)
        // 刷新本地数据
        activity.loadTradeDetailData()
    }

    override fun onFail(e: Exception?) {
        activity.hideDialog()
        Log.e("TradeDetailActivity", "集市确认交易API调用失败: ${e?.message}")
        ToastUtils.show("交易确认失败，请重试")
    }
}
