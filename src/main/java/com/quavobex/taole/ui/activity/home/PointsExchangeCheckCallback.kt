/*
 * A function object used as the callback of a today-exchange lookup. It logs the user's daily
 * exchange figures and asks the activity, through checkPointsAvailable, whether requiredPoints
 * fit; only then does it start executePointsExchange.
 */
package com.quavobex.taole.ui.activity.home

import android.annotation.SuppressLint
import android.util.Log
import com.quavobex.taole.http.api.score.UserTodayExchangeApi

/**
 * @describe: 积分兑换检查回调
 */
class PointsExchangeCheckCallback(
    private val requiredPoints: Int,
    private val activity: PointsMallProductDetailActivity
) : ((UserTodayExchangeApi.Bean?) -> Unit) {
    @SuppressLint("LogNotTimber")
    override fun invoke(todayExchangeData: UserTodayExchangeApi.Bean?) {
        // A null Bean, which UserTodayExchangeHttpListener passes on empty or failed responses,
        // skips the check, so no exchange runs.
        todayExchangeData?.let { data ->
            // 打印今日兑换数据
            Log.d("PointsMallProductDetail", "积分换物 - 积分检查:")
            Log.d("PointsMallProductDetail", "  需要积分: $requiredPoints")
            Log.d("PointsMallProductDetail", "  今日已兑换: ${data.consume}积分")
            Log.d("PointsMallProductDetail", "  今日剩余可兑换: ${data.left}积分")
            Log.d("PointsMallProductDetail", "  每日兑换上限: ${data.restriction}积分")

            // 检查积分是否可用
            if (activity.checkPointsAvailable(requiredPoints, data)) {
                // 积分可用，执行积分兑换
                activity.executePointsExchange()
            }
        }
    }
}
