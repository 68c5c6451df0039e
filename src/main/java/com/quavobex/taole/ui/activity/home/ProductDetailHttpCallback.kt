/*
 * Receives the commodity detail response for PointsMallProductDetailActivity, which is also passed
 * to the HttpCallback base. A non-null payload is displayed, an empty one shows a toast and closes
 * the screen, and both onSucceed and onFail end with finishRefresh.
 */
package com.quavobex.taole.ui.activity.home

import android.annotation.SuppressLint
import android.util.Log
import com.hjq.http.listener.HttpCallback
import com.quavobex.taole.http.api.ShowCommodityApi
import com.quavobex.taole.http.model.HttpData

/**
 * @describe: 商品详情HTTP回调处理
 */
class ProductDetailHttpCallback(private val activity: PointsMallProductDetailActivity) : HttpCallback<HttpData<ShowCommodityApi.Bean>>(activity) {

    @SuppressLint("LogNotTimber")
    override fun onSucceed(data: HttpData<ShowCommodityApi.Bean>) {
        // 更新UI
        Log.d("ProductDetail", "商品详情加载成功: ${data.data?.productName}")
        val productData = data.data
        if (productData != null) {
            // 显示商品详情
            activity.displayProductDetail(productData)
        } else {
            activity.toast("商品详情数据为空")
            // With no data there is nothing to display, so the screen closes; finishRefresh below
            // still runs.
            activity.finish()
        }
        activity.finishRefresh()
    }

    @SuppressLint("LogNotTimber")
    override fun onFail(e: Exception?) {
        // The base callback's failure handling runs before the log and finishRefresh.
        super.onFail(e)
        Log.d("ProductDetail", "商品详情加载失败: ${e?.message}")
        activity.finishRefresh()
    }
}
