/*
 * Receives the response to the day's exchange restriction request and forwards its bean to the
 * given callback. A non-null response with code 200 logs the first entry's key, currency and price
 * plus all keys, then passes the data on. A non-200 code, a null response or a transport failure
 * each pass null and show a toast. Each path calls the callback exactly once.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.util.Log
import com.hjq.http.listener.OnHttpListener
import com.hjq.toast.ToastUtils
import com.quavobex.taole.http.api.market.GetTodayCurrencyExchangeRestrictionsApi
import com.quavobex.taole.http.model.HttpData

/**
 * 获取当日货币兑换上限回调
 * 用于获取当日所有货币兑换类型的限制信息
 *
 */
class GetTodayCurrencyExchangeRestrictionsCallback(
    private val callback: (GetTodayCurrencyExchangeRestrictionsApi.Bean?) -> Unit
) : OnHttpListener<HttpData<GetTodayCurrencyExchangeRestrictionsApi.Bean>> {

    override fun onSucceed(result: HttpData<GetTodayCurrencyExchangeRestrictionsApi.Bean>?) {
        if (result != null) {
            if (result.code == 200) {
                val exchangeData = result.data
                // 安全访问，避免空指针异常
                val firstExchange = exchangeData?.getFirstExchangeInfo()
                val firstEnter = exchangeData?.getFirstExchangeKey()
                val firstCount = firstExchange?.currency
                val firstPrice = firstExchange?.price

                Log.d(
                    "ConfirmOrderDialog",
                    "获取兑换上限成功，兑换类型：${firstEnter}，货币数量：${firstCount}，价格：${firstPrice}"
                )

                Log.d("ConfirmOrderDialog", "所有兑换类型：${exchangeData?.getAllExchangeKeys()}")

                //桃花货币执行成功的回调
                callback(exchangeData)

            } else {
                val msg = result.message
                Log.d("ConfirmOrderDialog", "获取兑换上限失败：${msg}")
                ToastUtils.show(msg)
                //桃花货币执行失败的回调
                callback(null)
            }
        } else {
            Log.e("ConfirmOrderDialog", "获取兑换上限接口返回数据为空")
            //桃花货币执行失败的回调
            callback(null)
            // On this path the toast comes after callback has already run, whereas in the other
            // failure paths it comes first.
            ToastUtils.show("获取兑换上限失败，请重试")
        }
    }

    override fun onFail(e: Exception?) {
        Log.e("ConfirmOrderDialog", "获取当日货币兑换上限失败", e)
        ToastUtils.show("获取兑换上限失败，请重试")
        //桃花货币执行失败的回调
        callback(null)
    }
}
