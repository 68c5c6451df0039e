/*
 * Handles the square (market filter) response for TradeChannelActivity. Both outcomes clear
 * isLoading and end the refresh on srlTradeChannel. On success the market items go through
 * convertApiDataToTradeCardItems and replace the adapter contents. On failure the error is logged
 * and toasted.
 */
package com.quavobex.taole.ui.activity.market

import android.util.Log
import com.hjq.http.listener.HttpCallback
import com.hjq.toast.ToastUtils
import com.quavobex.taole.http.api.market.GoodsMarketFilterApi
import com.quavobex.taole.http.model.HttpData

/**
 * 加载广场数据回调
 */
class LoadSquareDataCallback(
    private val activity: TradeChannelActivity
) : HttpCallback<HttpData<List<GoodsMarketFilterApi.Bean.MarketItem>>>(activity) {

    override fun onSucceed(data: HttpData<List<GoodsMarketFilterApi.Bean.MarketItem>>) {
        activity.isLoading = false
        activity.srlTradeChannel.finishRefresh()
        // Logs 0 when the body is null, matching the empty list that is passed on below.
        Log.d("TradeChannelActivity", "API请求成功，数据数量: ${data.data?.size ?: 0}")
        
        // 将API数据转换为交易卡片数据
        val tradeCardItems = activity.convertApiDataToTradeCardItems(data.data ?: emptyList())
        
        // 更新适配器数据（刷新时替换数据）
        activity.updateTradeCardAdapter(tradeCardItems, true)
    }

    override fun onFail(e: Exception?) {
        super.onFail(e)
        activity.isLoading = false
        activity.srlTradeChannel.finishRefresh()
        Log.e("TradeChannelActivity", "API请求失败: ${e?.message}")
        ToastUtils.show("加载数据失败: ${e?.message}")
    }
}
