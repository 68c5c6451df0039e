/*
 * Handles the response to the item-for-points exchange request from
 * PointsMallProductDetailActivity. Both outcomes first hide the activity's loading dialog. A
 * successful response shows a toast and closes the screen, and a failure shows the exception
 * message in a toast.
 */
package com.quavobex.taole.ui.activity.home

import android.annotation.SuppressLint
import android.util.Log
import com.hjq.http.listener.OnHttpListener
import com.hjq.toast.ToastUtils
import com.quavobex.taole.http.api.orders.OdForScoreApi
import com.quavobex.taole.http.model.HttpData

/**
 * @describe: 物换积分HTTP请求监听器
 */
class ItemExchangeHttpListener(private val activity: PointsMallProductDetailActivity) : OnHttpListener<HttpData<OdForScoreApi.Bean>> {

    @SuppressLint("LogNotTimber")
    override fun onSucceed(result: HttpData<OdForScoreApi.Bean>?) {
        // 隐藏加载对话框
        activity.hideDialog()
        Log.d("PointsMallProductDetail", "物换积分成功: ${result?.message}")
        result?.let {
            // If the result is non-null but isRequestSucceed is false, only the dialog is hidden
            // and the log line is written, and the activity stays open.
            if (it.isRequestSucceed) {
                // 显示成功消息
                ToastUtils.show("兑换成功")
                // 返回上一页面
                activity.finish()
            }
        }
    }

    @SuppressLint("LogNotTimber")
    override fun onFail(e: Exception?) {
        // 隐藏加载对话框
        activity.hideDialog()
        Log.e("PointsMallProductDetail", "物换积分失败", e)
        ToastUtils.show(e?.message)
    }
}
