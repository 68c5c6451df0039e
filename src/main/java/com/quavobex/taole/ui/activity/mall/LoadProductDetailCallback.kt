/*
 * Receives the product detail response for ProductDetailActivity. A present body is shown through
 * displayProductDetail, and a missing body ends the screen.
 */
package com.quavobex.taole.ui.activity.mall

import android.util.Log
import com.hjq.http.listener.HttpCallback
import com.quavobex.taole.http.api.ShowCommodityApi
import com.quavobex.taole.http.model.HttpData

/**
 * 加载商品详情回调
 */
class LoadProductDetailCallback(
    private val activity: ProductDetailActivity
) : HttpCallback<HttpData<ShowCommodityApi.Bean>>(activity) {

    override fun onSucceed(data: HttpData<ShowCommodityApi.Bean>) {
        Log.d("ProductDetail", "商品详情加载成功: ${data.data?.productName}")
        
        // 显示商品详情
        data.data?.let { commodity ->
            activity.displayProductDetail(commodity)
        } ?: run {
            // With no product data the screen has nothing to show, so it is closed right after the
            // toast.
            activity.toast("商品详情数据为空")
            activity.finish()
        }
    }

    override fun onFail(e: Exception?) {
        // Keeps the base HttpCallback failure handling; this override only adds a log line.
        super.onFail(e)
        Log.d("ProductDetail", "商品详情加载失败: ${e?.message}")
    }
}
