/*
 * Handles the presale product response by hiding the loading dialog and processing non-empty data
 * through the activity on a background thread. The result is then handed back on the UI thread.
 * Empty data, a processing exception and a request failure all end in clearAllAdapterData.
 */
package com.quavobex.taole.ui.activity.mall

import android.util.Log
import com.hjq.http.listener.HttpCallback
import com.quavobex.taole.http.api.product.MallProductListApi
import com.quavobex.taole.http.model.HttpData

class PresaleProductsCallback(private val activity: MallActivity) :
    HttpCallback<HttpData<List<MallProductListApi.Bean>>>(activity) {

    override fun onSucceed(data: HttpData<List<MallProductListApi.Bean>>) {
        activity.hideDialog()
        val rawData = data.data ?: emptyList()

        if (rawData.isNotEmpty()) {
            // Processing runs off the main thread, and activity fields are written only inside
            // runOnUiThread.
            Thread {
                try {
                    val processedData = activity.processProductDataInBackground(rawData)
                    activity.runOnUiThread {
                        activity.allProductItems = processedData
                        // The count is reset to 0 before loadInitialData, so display restarts from
                        // the start of the new list.
                        activity.currentDisplayedCount = 0
                        Log.d("MallActivity", "预售商品数据处理完成，总数: ${processedData.size}")

                        activity.loadInitialData()
                    }
                } catch (e: Exception) {
                    Log.e("MallActivity", "预售商品数据处理异常: ${e.message}", e)
                    activity.runOnUiThread {
                        activity.clearAllAdapterData()
                    }
                }
            }.start()
        } else {
            activity.clearAllAdapterData()
        }
    }

    override fun onFail(e: Exception?) {
        super.onFail(e)
        activity.hideDialog()
        activity.clearAllAdapterData()
    }
}
