/*
 * Handles the response to the "my coupons" request, one of two coupon requests made for the
 * product detail screen. It shares a completion counter and both result holders with
 * LoadCouponsReceivableListener. Whichever callback finishes second sees the counter reach 2 and
 * passes both lists to processCombinedCouponData. The counter must be zero when the pair of
 * requests starts, or the combined step never fires.
 */
package com.quavobex.taole.ui.activity.mall

import android.util.Log
import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.http.api.coupon.CouponsToBeReceivedApi
import com.quavobex.taole.http.api.coupon.ShowCouponsApi
import com.quavobex.taole.http.model.HttpData
import kotlin.jvm.internal.Ref

class LoadCouponsMyListener(
    private val myCoupons: Ref.ObjectRef<List<ShowCouponsApi.CouponInfo>?>,
    private val completedRequests: Ref.IntRef,
    private val activity: ProductDetailActivity,
    private val receivableCoupons: Ref.ObjectRef<List<CouponsToBeReceivedApi.CouponInfo>?>
) : OnHttpListener<HttpData<ShowCouponsApi.Bean>> {
    override fun onSucceed(result: HttpData<ShowCouponsApi.Bean>) {
        // Keeps only coupons whose realState is 0. A null body leaves the holder null, and null is
        // passed on as is.
        myCoupons.element = result.data?.filter { it.realState == 0 }
        completedRequests.element++
        if (completedRequests.element == 2) {
            activity.processCombinedCouponData(receivableCoupons.element, myCoupons.element)
        }
    }

    /**
     * A failure still counts as a finished request, so the combined step runs anyway, with this
     * holder left as it was.
     */
    override fun onFail(e: Exception?) {
        Log.e("ProductDetail", "加载我的优惠券失败: ${e?.message}")
        completedRequests.element++
        if (completedRequests.element == 2) {
            activity.processCombinedCouponData(receivableCoupons.element, myCoupons.element)
        }
    }
}
