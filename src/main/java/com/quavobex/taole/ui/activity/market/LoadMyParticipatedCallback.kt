/*
 * Handles the participated-bidding response for TradeChannelActivity. Both outcomes first clear
 * isLoading and end the pull-to-refresh on srlTradeChannel. On success the list becomes trade card
 * items through convertParticipateDataToTradeCardItems, and those items replace the adapter
 * contents. On failure the error is logged and toasted.
 */
package com.quavobex.taole.ui.activity.market

import android.util.Log
import com.hjq.http.listener.HttpCallback
import com.hjq.toast.ToastUtils
import com.quavobex.taole.http.api.market.QueryParticipateBiddingApi
import com.quavobex.taole.http.model.HttpData

/**
 * 加载我参与的数据回调
 */
class LoadMyParticipatedCallback(
    private val activity: TradeChannelActivity
) : HttpCallback<HttpData<QueryParticipateBiddingApi.Bean>>(activity) {

    override fun onSucceed(data: HttpData<QueryParticipateBiddingApi.Bean>) {
        // Reset on both paths, so the flag never stays set once this request has ended.
        activity.isLoading = false
        activity.srlTradeChannel.finishRefresh()
        // A null body becomes an empty list, so the adapter is cleared instead of keeping cards
        // from an earlier tab.
        val participateData = data.data ?: emptyList()
        Log.d("TradeChannelActivity", "我参与的API请求成功，数据数量: ${participateData.size}")
        
        // 将我参与的数据转换为交易卡片数据
        val tradeCardItems = activity.convertParticipateDataToTradeCardItems(participateData)
        
        // 更新适配器数据（刷新时替换数据）
        activity.updateTradeCardAdapter(tradeCardItems, true)
    }

    override fun onFail(e: Exception?) {
        super.onFail(e)
        activity.isLoading = false
        activity.srlTradeChannel.finishRefresh()
        Log.e("TradeChannelActivity", "我参与的API请求失败: ${e?.message}")
        ToastUtils.show("加载我参与的数据失败: ${e?.message}")
    }
}
