/*
 * Stores the result of the request for coupons the user can still claim and counts it as one of
 * two coupon loads. This class and LoadMyCouponsCallback take the same kinds of holders and
 * counter. When this callback moves the counter to 2, it hands both lists to
 * processCombinedCouponData in the same argument order as its partner: receivable first, owned
 * second.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.util.Log
import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.http.api.coupon.CouponsToBeReceivedApi
import com.quavobex.taole.http.api.coupon.ShowCouponsApi
import com.quavobex.taole.http.model.HttpData
import kotlin.jvm.internal.Ref

/**
 * 加载可领取优惠券回调类。用于处理获取可领取优惠券列表的网络请求回调。
 *
 * @param receivableCouponsResult 存储可领取优惠券结果的容器
 * @param completedRequests 已完成的请求数量追踪器
 * @param builder 确认订单对话框的构建器
 * @param myCouponsResult 存储我的优惠券结果的容器
 */
class LoadReceivableCouponsCallback(
    private val receivableCouponsResult: Ref.ObjectRef<List<CouponsToBeReceivedApi.CouponInfo>?>,
    private val completedRequests: Ref.IntRef,
    private val builder: BbtConfirmOrderDialog.Builder,
    private val myCouponsResult: Ref.ObjectRef<List<ShowCouponsApi.CouponInfo>?>
) : OnHttpListener<HttpData<CouponsToBeReceivedApi.Bean>> {

    override fun onSucceed(result: HttpData<CouponsToBeReceivedApi.Bean>?) {
        // A null response stores null here, and the log line below then shows 0.
        receivableCouponsResult.element = result?.getData()
        completedRequests.element++
        Log.d("ConfirmOrderDialog", "可领取优惠券加载完成: ${receivableCouponsResult.element?.size ?: 0}张")
        // Exact equality means the combine runs once: on whichever of the two completions is
        // counted second.
        if (completedRequests.element == 2) {
            builder.processCombinedCouponData(receivableCouponsResult.element, myCouponsResult.element)
        }
    }

    override fun onFail(e: Exception?) {
        Log.e("ConfirmOrderDialog", "加载可领取优惠券失败", e)
        // Failure is counted as completion, so the combine step still runs. This side's list is
        // passed as whatever the holder already held.
        completedRequests.element++
        if (completedRequests.element == 2) {
            builder.processCombinedCouponData(receivableCouponsResult.element, myCouponsResult.element)
        }
    }
}
