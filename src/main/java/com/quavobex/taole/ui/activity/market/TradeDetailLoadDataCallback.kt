/*
 * Handles the reply to the single goods market query that fills the trade detail page. When the
 * reply carries data, it is passed to the activity to update the UI. A null reply or null data
 * only logs and shows a no-detail toast.
 */
package com.quavobex.taole.ui.activity.market

import android.util.Log
import com.hjq.http.listener.HttpCallback
import com.hjq.toast.ToastUtils
import com.quavobex.taole.http.api.market.QuerySingleGoodsMarketApi
import com.quavobex.taole.http.model.HttpData

class TradeDetailLoadDataCallback(
    private val activity: TradeDetailActivity
) : HttpCallback<HttpData<QuerySingleGoodsMarketApi.Bean>>(activity) {

    override fun onSucceed(data: HttpData<QuerySingleGoodsMarketApi.Bean>?) {
        data?.data?.let { marketData ->
            Log.d("TradeDetailActivity", "交易详情加载成功")
            // 更新UI
            activity.updateUIWithMarketData(marketData)
        } ?: run {
            Log.e("TradeDetailActivity", "交易详情数据为空")
            ToastUtils.show("暂无交易详情")
        }
        
        // 结束刷新
        activity.smartRefreshLayout.finishRefresh()
    }

    override fun onFail(e: Exception?) {
        Log.e("TradeDetailActivity", "加载交易详情失败: ${e?.message}")
        ToastUtils.show("加载失败，请重试")
        // 结束刷新
        activity.smartRefreshLayout.finishRefresh()
    }
}
