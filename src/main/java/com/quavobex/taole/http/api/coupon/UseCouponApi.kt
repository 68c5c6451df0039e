/*
 * Builds the request that applies a held coupon record to an order. Chained setters store the
 * three ids, getApi gives the relative path, and the reply decodes into Bean.
 */
package com.quavobex.taole.http.api.coupon

import com.google.gson.annotations.SerializedName
import com.hjq.http.config.IRequestApi

class UseCouponApi: IRequestApi {

    private var user_account_id: String? = null
    private var coupon_record_id: String? = null
    private var order_id: String? = null

    fun setUserAccountId(user_account_id: String?): UseCouponApi = apply { this.user_account_id = user_account_id }

    fun setCouponRecordId(coupon_record_id: String?): UseCouponApi = apply { this.coupon_record_id = coupon_record_id }

    fun setOrderId(order_id: String?): UseCouponApi = apply { this.order_id = order_id }



    override fun getApi(): String {
        return "products/usecoupon/"
    }


    /**
     * Every reply field is nullable, so a missing success key leaves null rather than false, and
     * callers must treat null as a distinct case.
     */
    class Bean {
        @SerializedName("success")
        val success: Boolean? = null

        @SerializedName("message")
        val message: String? = null

        @SerializedName("discount_amount")
        val discountAmount: Double? = null
    }

}
