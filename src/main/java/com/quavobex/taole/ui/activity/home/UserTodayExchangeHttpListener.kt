/*
 * Handles the lookup of the user's exchange figures for today, tagged with exchangeType in the
 * logs. A non-null payload is stored on the activity as userTodayExchangeData and shown through
 * updateExchangeInfo, and then the optional callback receives it. Empty payloads and failures skip
 * both steps and pass null to the callback. So a caller such as PointsExchangeCheckCallback hears
 * back exactly once per response.
 */
package com.quavobex.taole.ui.activity.home

import android.annotation.SuppressLint
import android.util.Log
import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.http.api.score.UserTodayExchangeApi
import com.quavobex.taole.http.model.HttpData

/**
 * @describe: 用户今日积分兑换HTTP请求监听器
 */
class UserTodayExchangeHttpListener(
    private val exchangeType: Int, // 兑换类型
    private val activity: PointsMallProductDetailActivity, // 需要访问Activity的方法
    private val callback: ((UserTodayExchangeApi.Bean?) -> Unit)? = null
) : OnHttpListener<HttpData<UserTodayExchangeApi.Bean>> {

    @SuppressLint("LogNotTimber")
    override fun onSucceed(result: HttpData<UserTodayExchangeApi.Bean>?) {
        Log.d("PointsMallProductDetail", "用户今日积分兑换情况加载成功，兑换类型: $exchangeType")
        val data = result?.data
        if (data != null) {
            // 更新UI显示兑换信息
            activity.userTodayExchangeData = data
            // 打印积分兑换数据
            Log.d("PointsMallProductDetail", "积分兑换数据 (类型$exchangeType):")
            Log.d("PointsMallProductDetail", "  已消费积分: ${data.consume}")
            Log.d("PointsMallProductDetail", "  剩余可用积分: ${data.left}")
            Log.d("PointsMallProductDetail", "  积分兑换上限: ${data.restriction}")
            activity.updateExchangeInfo(data)
            // 调用回调函数，传递获取到的兑换数据
            callback?.invoke(data)
        } else {
            Log.w("PointsMallProductDetail", "积分兑换数据为空，兑换类型: $exchangeType")
            // 调用回调函数，传递null
            callback?.invoke(null)
        }
    }

    @SuppressLint("LogNotTimber")
    override fun onFail(e: Exception?) {
        Log.e("PointsMallProductDetail", "用户今日积分兑换情况加载失败，兑换类型: $exchangeType", e)
        // 调用回调函数，传递null
        callback?.invoke(null)
    }
}
