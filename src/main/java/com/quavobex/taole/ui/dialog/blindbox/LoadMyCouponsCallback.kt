/*
 * Stores the result of the request for coupons the user already owns and counts it as one of two
 * coupon loads. This class and LoadReceivableCouponsCallback take the same kinds of holders and
 * counter. Whichever one bumps the counter to 2 passes both lists to the builder's
 * processCombinedCouponData, which then sees both results together.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.util.Log
import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.http.api.coupon.CouponsToBeReceivedApi
import com.quavobex.taole.http.api.coupon.ShowCouponsApi
import com.quavobex.taole.http.model.HttpData
import kotlin.jvm.internal.Ref

/**
 * 加载我的优惠券回调类。用于处理获取我拥有的优惠券列表的网络请求回调。
 *
 * @param myCouponsResult 存储我的优惠券结果的容器
 * @param completedRequests 已完成的请求数量追踪器
 * @param builder 确认订单对话框的构建器
 * @param receivableCouponsResult 存储可领取优惠券结果的容器
 */
class LoadMyCouponsCallback(
    private val myCouponsResult: Ref.ObjectRef<List<ShowCouponsApi.CouponInfo>?>,
    private val completedRequests: Ref.IntRef,
    private val builder: BbtConfirmOrderDialog.Builder,
    private val receivableCouponsResult: Ref.ObjectRef<List<CouponsToBeReceivedApi.CouponInfo>?>
) : OnHttpListener<HttpData<ShowCouponsApi.Bean>> {

    override fun onSucceed(result: HttpData<ShowCouponsApi.Bean>?) {
        // A null response stores null, and the log line below then reports 0 coupons.
        myCouponsResult.element = result?.getData()
        completedRequests.element++
        Log.d("ConfirmOrderDialog", "我的优惠券加载完成: ${myCouponsResult.element?.size ?: 0}张")
        // The check is an exact match, so only the call that reaches 2 runs the combine step. A
        // later third increment would not run it again.
        if (completedRequests.element == 2) {
            builder.processCombinedCouponData(receivableCouponsResult.element, myCouponsResult.element)
        }
    }

    override fun onFail(e: Exception?) {
        Log.e("ConfirmOrderDialog", "加载我的优惠券失败", e)
        // A failure still counts as a completion so the combine step is not blocked. This side's
        // holder keeps whatever value it already had.
        completedRequests.element++
        if (completedRequests.element == 2) {
            builder.processCombinedCouponData(receivableCouponsResult.element, myCouponsResult.element)
        }
    }
}
