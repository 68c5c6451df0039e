/*
 * Handles the response to the receivable-coupons request, the partner of LoadCouponsMyListener.
 * Both listeners write into the same Ref holders and bump the same counter. Only the call that
 * raises it to exactly 2 invokes processCombinedCouponData, so the merge runs once, after both
 * sides have answered, in either order.
 */
package com.quavobex.taole.ui.activity.mall

import android.util.Log
import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.http.api.coupon.CouponsToBeReceivedApi
import com.quavobex.taole.http.api.coupon.ShowCouponsApi
import com.quavobex.taole.http.model.HttpData
import kotlin.jvm.internal.Ref

// HTTP回调类
class LoadCouponsReceivableListener(
    private val receivableCoupons: Ref.ObjectRef<List<CouponsToBeReceivedApi.CouponInfo>?>,
    private val completedRequests: Ref.IntRef,
    private val activity: ProductDetailActivity,
    private val myCoupons: Ref.ObjectRef<List<ShowCouponsApi.CouponInfo>?>
) : OnHttpListener<HttpData<CouponsToBeReceivedApi.Bean>> {
    override fun onSucceed(result: HttpData<CouponsToBeReceivedApi.Bean>) {
        // The list is stored unfiltered, unlike the "my coupons" side, which keeps only entries
        // with realState 0.
        receivableCoupons.element = result.data
        completedRequests.element++
        if (completedRequests.element == 2) {
            activity.processCombinedCouponData(receivableCoupons.element, myCoupons.element)
        }
    }

    /**
     * Counting failures too keeps the merge from waiting forever; the other list is still shown
     * when this one fails.
     */
    override fun onFail(e: Exception?) {
        Log.e("ProductDetail", "加载可领取优惠券失败: ${e?.message}")
        completedRequests.element++
        if (completedRequests.element == 2) {
            activity.processCombinedCouponData(receivableCoupons.element, myCoupons.element)
        }
    }
}
