/*
 * Turns the outcome of a score-status change request into a success or failure callback. It passes
 * along the record IDs and claim status it was built with, so the receiver knows which records the
 * call covered.
 */
package com.quavobex.taole.ui.activity.home

import android.util.Log
import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.http.api.score.ModifyScoreStatusApi
import com.quavobex.taole.http.model.HttpData

/**
 * The listener may be null; then each outcome is only logged.
 */
class ModifyScoreStatusHttpListener(
    private val listener: TaskCenterActivity.OnModifyScoreStatusListener?,
    private val recordIds: List<Int>,
    private val claimStatus: Int
) : OnHttpListener<HttpData<ModifyScoreStatusApi.Bean>> {
    
    override fun onSucceed(result: HttpData<ModifyScoreStatusApi.Bean>?) {
        // A null result or a false isRequestSucceed both take the failure branch.
        if (result?.isRequestSucceed == true) {
            Log.d("ddddd", "积分状态修改成功")
            // 调用成功回调
            listener?.onSuccess(recordIds, claimStatus)
        } else {
            val msg = result?.message ?: "未知错误"
            Log.e("ddddd", "积分状态修改失败: $msg")
            // 调用失败回调
            listener?.onFailure(recordIds, msg)
        }
    }

    /**
     * A thrown request error also ends in onFailure, with a fallback message when the exception
     * has none.
     */
    override fun onFail(e: Exception?) {
        val msg = e?.message ?: "网络请求失败"
        Log.e("ddddd", "修改积分状态API调用失败", e)
        // 调用失败回调
        listener?.onFailure(recordIds, msg)
    }
}
