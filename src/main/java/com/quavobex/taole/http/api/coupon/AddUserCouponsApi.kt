/*
 * Builds a request for the "products/addusercoupons/" path that carries one account id, a list of
 * coupon ids and a collection time. Each setter returns the same instance, so calls can be
 * chained. Bean sorts the reply into id lists named success, already_received and failed.
 */
package com.quavobex.taole.http.api.coupon

import com.hjq.http.config.IRequestApi

class AddUserCouponsApi : IRequestApi {

    private var user_account_id: String = ""

    private var coupon_id: List<String> = emptyList()

    private var collect_time: String = ""

    override fun getApi(): String {
        return "products/addusercoupons/"
    }

    fun setUserAccountId(userAccountId: String): AddUserCouponsApi {
        user_account_id = userAccountId
        return this
    }

    fun setCouponIds(couponIds: List<String>): AddUserCouponsApi {
        coupon_id = couponIds
        return this
    }

    fun setCouponId(couponId: String): AddUserCouponsApi {
        // Replaces the whole list with a single entry, so whichever coupon setter runs last
        // decides which ids are kept.
        coupon_id = listOf(couponId)
        return this
    }

    fun setCollectTime(collectTime: String): AddUserCouponsApi {
        collect_time = collectTime
        return this
    }

    class Bean {
        val success: List<String> = emptyList()

        val already_received: List<String> = emptyList()

        val failed: List<String> = emptyList()
    }


}
