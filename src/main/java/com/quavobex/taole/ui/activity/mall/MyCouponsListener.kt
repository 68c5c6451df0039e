/*
 * Receives the user's own coupons, one of two parallel coupon requests at checkout. It shares two
 * ObjectRef holders and an IntRef counter with ReceivableCouponsListener. The counter must start
 * at 0 and be bumped only by these two listeners. Whichever callback raises it to 2 passes both
 * lists to processCombinedCouponData, so the merge runs once after both requests end, whether they
 * succeeded or failed.
 */
package com.quavobex.taole.ui.activity.mall

import android.util.Log

/**
 * 优惠券数据加载回调
 */
class MyCouponsListener (

private val myCoupons: kotlin.jvm.internal.Ref.ObjectRef<kotlin.collections.List<com.quavobex.taole.http.api.coupon.ShowCouponsApi.CouponInfo>?>,
private val completedRequests: kotlin.jvm.internal.Ref.IntRef,
private val activity: com.quavobex.taole.ui.activity.mall.OrderCheckoutActivity,
private val receivableCoupons: kotlin.jvm.internal.Ref.ObjectRef<kotlin.collections.List<com.quavobex.taole.http.api.coupon.CouponsToBeReceivedApi.CouponInfo>?>

) : com.hjq.http.listener.OnHttpListener<com.quavobex.taole.http.model.HttpData<com.quavobex.taole.http.api.coupon.ShowCouponsApi.Bean>> {

    override fun onSucceed(result: com.quavobex.taole.http.model.HttpData<com.quavobex.taole.http.api.coupon.ShowCouponsApi.Bean>) {
        // 只保留我的优惠券实际状态为0的优惠券
        myCoupons.element = result.data?.filter { it.realState == 0 }
        completedRequests.element++
        Log.d("OrderCheckoutActivity", "我的优惠券加载成功，数量: ${myCoupons.element?.size ?: 0}")

        // Testing for equality rather than >= means a stray third increment never runs the merge
        // again.
        if (completedRequests.element == 2) {
            activity.processCombinedCouponData(receivableCoupons.element, myCoupons.element)
        }
    }

    override fun onFail(e: kotlin.Exception?) {
        Log.e("OrderCheckoutActivity", "加载我的优惠券失败: ${e?.message}")
        // A failure still counts, so the other listener's merge is not blocked. This holder keeps
        // its prior value.
        completedRequests.element++
        if (completedRequests.element == 2) {
            activity.processCombinedCouponData(receivableCoupons.element, myCoupons.element)
        }
    }
}
