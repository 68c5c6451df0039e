/*
 * Handles the receivable coupons, the mirror of MyCouponsCallback. Both share the two list holders
 * and one completion counter. Each outcome increments the counter, and the callback that reaches 2
 * passes both lists, whichever has arrived, to the builder to be combined.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.util.Log

import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.http.api.coupon.CouponsToBeReceivedApi
import com.quavobex.taole.http.api.coupon.ShowCouponsApi
import com.quavobex.taole.http.model.HttpData

import kotlin.jvm.internal.Ref

/**
 * 可领取优惠券回调
 */
class ReceivableCouponsCallback(
    private val receivableCouponsResult: Ref.ObjectRef<List<CouponsToBeReceivedApi.CouponInfo>>,
    private val completedRequests: Ref.IntRef,
    private val builder: ConfirmOrderDialog.Builder,
    private val myCouponsResult: Ref.ObjectRef<List<ShowCouponsApi.CouponInfo>>
) : OnHttpListener<HttpData<CouponsToBeReceivedApi.Bean>> {

    override fun onSucceed(result: HttpData<CouponsToBeReceivedApi.Bean>?) {
        receivableCouponsResult.element = result?.getData()
        completedRequests.element += 1

        Log.d("ConfirmOrderDialog", "可领取优惠券加载完成: ${receivableCouponsResult.element?.size ?: 0}张")
        
        // 检查是否所有请求都完成了
        if (completedRequests.element == 2) {
            builder.processCombinedCouponData(receivableCouponsResult.element, myCouponsResult.element)
        }
    }

    override fun onFail(e: Exception?) {
        Log.e("ConfirmOrderDialog", "加载可领取优惠券失败", e)
        // Counting the failure as completion keeps the combining step from stalling; the
        // receivable list then keeps its prior value. The combining step runs only if the counter
        // was 0 before both requests began.
        completedRequests.element += 1
        
        // 检查是否所有请求都完成了
        if (completedRequests.element == 2) {
            builder.processCombinedCouponData(receivableCouponsResult.element, myCouponsResult.element)
        }
    }
    
}
