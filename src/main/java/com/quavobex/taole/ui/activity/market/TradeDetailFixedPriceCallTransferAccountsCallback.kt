/*
 * Handles the reply to the market confirm-trade request for a fixed-price trade. On success it
 * hides the loading dialog and shows a toast. It then starts the fixed-price backpack goods
 * transfer with the stored auction type and reloads the trade detail, in that order. On failure it
 * hides the dialog and shows a retry toast.
 */
package com.quavobex.taole.ui.activity.market

import android.util.Log
import com.hjq.http.listener.HttpCallback
import com.hjq.toast.ToastUtils
import com.quavobex.taole.http.api.market.TransferAccountsApi
import com.quavobex.taole.http.model.HttpData

class TradeDetailFixedPriceCallTransferAccountsCallback(
    private val activity: TradeDetailActivity,
    private val auctionType: Int
) : HttpCallback<HttpData<TransferAccountsApi.Bean>>(activity) {

    override fun onSucceed(result: HttpData<TransferAccountsApi.Bean>?) {
        activity.hideDialog()
        Log.d("TradeDetailActivity", "集市确认交易API调用成功")
        ToastUtils.show("交易确认成功")
        
        // 继续调用背包物品交易接口
        activity.fixedPriceCallTransferOfBackpackGoodsApi(auctionType)
        
        // 刷新本地数据
        activity.loadTradeDetailData()
    }

    override fun onFail(e: Exception?) {
        activity.hideDialog()
        Log.e("TradeDetailActivity", "集市确认交易API调用失败: ${e?.message}")
        ToastUtils.show("交易确认失败，请重试")
    }
}
