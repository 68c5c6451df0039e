/*
 * Handles the main mall product response with the same background flow as the presale callback,
 * but it also keeps the raw list on the activity. Non-empty data is stored in productDataList,
 * processed on a background thread and applied on the UI thread before loadInitialData runs. Empty
 * data clears the adapters and shows a toast. A failure resets productDataList and clears the
 * adapters.
 */
package com.quavobex.taole.ui.activity.mall

import android.util.Log
import com.hjq.http.listener.HttpCallback
import com.quavobex.taole.http.api.product.MallProductListApi
import com.quavobex.taole.http.model.HttpData

class ProductsApiCallback(private val activity: MallActivity) :
    HttpCallback<HttpData<List<MallProductListApi.Bean>>>(activity) {

    override fun onSucceed(data: HttpData<List<MallProductListApi.Bean>>) {
        activity.hideDialog()
        val productList = data.data ?: emptyList()

        Log.d("MallActivity", "商品数据加载成功，数量: ${productList.size}")

        if (productList.isNotEmpty()) {
            // The raw list is stored before processing starts, so it stays set even if the
            // background step throws.
            activity.productDataList = productList

            Thread {
                try {
                    val processedData = activity.processProductDataInBackground(productList)
                    activity.runOnUiThread {
                        activity.allProductItems = processedData
                        activity.currentDisplayedCount = 0
                        Log.d("MallActivity", "商品数据处理完成，总数: ${processedData.size}")

                        activity.loadInitialData()
                    }
                } catch (e: Exception) {
                    Log.e("MallActivity", "数据处理异常: ${e.message}", e)
                    activity.runOnUiThread {
                        activity.clearAllAdapterData()
                    }
                }
            }.start()
        } else {
            activity.productDataList = emptyList()
            activity.clearAllAdapterData()
            Log.d("MallActivity", "商品数据为空")
            // The toast appears only on the empty-success path. The failure path clears the
            // adapters without one.
            activity.toast("暂无商品数据")
        }
    }

    override fun onFail(e: Exception?) {
        super.onFail(e)
        activity.hideDialog()
        Log.e("MallActivity", "加载商品数据失败: ${e?.message}")
        // Resetting productDataList on failure stops it from keeping an earlier response after the
        // adapters are cleared.
        activity.productDataList = emptyList()
        activity.clearAllAdapterData()
    }
}
