/*
 * Receives the coupons the user can still claim, the other half of the paired coupon loading at
 * checkout. It writes its list into a shared ObjectRef and bumps the shared IntRef counter. The
 * callback that sees the counter reach 2 calls processCombinedCouponData with both holders.
 */
package com.quavobex.taole.ui.activity.mall

import android.util.Log

/**
 * 优惠券数据加载回调
 */
class ReceivableCouponsListener (

private val receivableCoupons: kotlin.jvm.internal.Ref.ObjectRef<kotlin.collections.List<com.quavobex.taole.http.api.coupon.CouponsToBeReceivedApi.CouponInfo>?>,
private val completedRequests: kotlin.jvm.internal.Ref.IntRef,
private val activity: com.quavobex.taole.ui.activity.mall.OrderCheckoutActivity,
private val myCoupons: kotlin.jvm.internal.Ref.ObjectRef<kotlin.collections.List<com.quavobex.taole.http.api.coupon.ShowCouponsApi.CouponInfo>?>

) : com.hjq.http.listener.OnHttpListener<com.quavobex.taole.http.model.HttpData<com.quavobex.taole.http.api.coupon.CouponsToBeReceivedApi.Bean>> {

    override fun onSucceed(result: com.quavobex.taole.http.model.HttpData<com.quavobex.taole.http.api.coupon.CouponsToBeReceivedApi.Bean>) {
        // This list is stored unfiltered, unlike the user's own coupons, which keep only realState
        // 0.
        receivableCoupons.element = result.data
        completedRequests.element++
        Log.d("OrderCheckoutActivity", "可领取优惠券加载成功，数量: ${receivableCoupons.element?.size ?: 0}")

        // Example: if this reply comes first, the counter goes from 0 to 1 and nothing happens.
        // When MyCouponsListener later raises it to 2, that listener runs the merge and reads this
        // list from the shared holder.
        if (completedRequests.element == 2) {
            activity.processCombinedCouponData(receivableCoupons.element, myCoupons.element)
        }
    }

    override fun onFail(e: kotlin.Exception?) {
        Log.e("OrderCheckoutActivity", "加载可领取优惠券失败: ${e?.message}")
        // A failure is still counted so the merge runs, with this holder left as it was.
        completedRequests.element++
        if (completedRequests.element == 2) {
            activity.processCombinedCouponData(receivableCoupons.element, myCoupons.element)
        }
    }
}
