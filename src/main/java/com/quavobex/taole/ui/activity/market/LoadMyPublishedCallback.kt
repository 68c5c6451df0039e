/*
 * Handles the "my published" response for TradeChannelActivity. Both outcomes clear isLoading and
 * end the refresh on srlTradeChannel before doing anything else. On success the release data is
 * converted by convertReleaseDataToTradeCardItems and replaces the adapter contents. On failure
 * the error is logged and toasted.
 */
package com.quavobex.taole.ui.activity.market

import android.util.Log
import com.hjq.http.listener.HttpCallback
import com.hjq.toast.ToastUtils
import com.quavobex.taole.http.api.market.MarketReleaseQueryApi
import com.quavobex.taole.http.model.HttpData

/**
 * 加载我发布的数据回调
 */
class LoadMyPublishedCallback(
    private val activity: TradeChannelActivity
) : HttpCallback<HttpData<MarketReleaseQueryApi.Bean>>(activity) {

    override fun onSucceed(data: HttpData<MarketReleaseQueryApi.Bean>) {
        activity.isLoading = false
        activity.srlTradeChannel.finishRefresh()
        // A null body is treated as an empty result, so the list is replaced with nothing and not
        // left stale.
        val releaseData = data.data ?: emptyList()
        Log.d("TradeChannelActivity", "我发布的API请求成功，数据数量: ${releaseData.size}")
        
        // 将我发布的数据转换为交易卡片数据
        val tradeCardItems = activity.convertReleaseDataToTradeCardItems(releaseData)
        
        // 更新适配器数据（刷新时替换数据）
        activity.updateTradeCardAdapter(tradeCardItems, true)
    }

    override fun onFail(e: Exception?) {
        super.onFail(e)
        activity.isLoading = false
        activity.srlTradeChannel.finishRefresh()
        Log.e("TradeChannelActivity", "我发布的API请求失败: ${e?.message}")
        ToastUtils.show("加载我发布的数据失败: ${e?.message}")
    }
}
