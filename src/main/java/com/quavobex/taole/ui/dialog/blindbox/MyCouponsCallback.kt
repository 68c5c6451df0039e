/*
 * Handles the user's own coupons, one of two coupon requests that share a result holder per list
 * and a completion counter with ReceivableCouponsCallback. Success and failure both increment the
 * counter. Whichever callback brings it to 2 passes both lists to the builder to be combined.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.util.Log

import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.http.api.coupon.CouponsToBeReceivedApi
import com.quavobex.taole.http.api.coupon.ShowCouponsApi
import com.quavobex.taole.http.model.HttpData

import kotlin.jvm.internal.Ref

/**
 * 我的优惠券回调
 */
class MyCouponsCallback(
    private val myCouponsResult: Ref.ObjectRef<List<ShowCouponsApi.CouponInfo>>,
    private val completedRequests: Ref.IntRef,
    private val builder: ConfirmOrderDialog.Builder,
    private val receivableCouponsResult: Ref.ObjectRef<List<CouponsToBeReceivedApi.CouponInfo>>
) : OnHttpListener<HttpData<ShowCouponsApi.Bean>> {

    override fun onSucceed(result: HttpData<ShowCouponsApi.Bean>?) {
        myCouponsResult.element = result?.getData()
        completedRequests.element += 1
        
        Log.d("ConfirmOrderDialog", "我的优惠券加载完成: ${myCouponsResult.element?.size ?: 0}张")
        
        // 检查是否所有请求都完成了
        if (completedRequests.element == 2) {
            builder.processCombinedCouponData(receivableCouponsResult.element, myCouponsResult.element)
        }
    }

    override fun onFail(e: Exception?) {
        Log.e("ConfirmOrderDialog", "加载我的优惠券失败", e)
        // Failure still counts as completion so the combining step runs; the own-coupon list keeps
        // whatever value it already held. The counter must start at 0 for the step to fire.
        completedRequests.element += 1
        
        // 检查是否所有请求都完成了
        if (completedRequests.element == 2) {
            builder.processCombinedCouponData(receivableCouponsResult.element, myCouponsResult.element)
        }
    }
    
}
