/*
 * Describes a request to claim one coupon for one account. The two nullable ids are set through
 * setters that return the same instance, so calls chain. Bean exposes the reply's success flag,
 * message and coupon record id through read-only getters.
 */
package com.quavobex.taole.http.api.coupon

import com.hjq.http.config.IRequestApi

/**
 * 领取优惠券接口
 */
class ReceiveCouponApi : IRequestApi {

    /**
     * 用户账号ID
     */
    private var user_account_id: String? = null

    /**
     * 优惠券ID
     */
    private var coupon_id: String? = null

    override fun getApi(): String {
        return "products/receivecoupon/"
    }

    /**
     * 设置用户ID
     */
    fun setUserAccountId(userAccountId: String?): ReceiveCouponApi {
        this.user_account_id = userAccountId
        return this
    }

    /**
     * 设置优惠券ID
     */
    fun setCouponId(couponId: String?): ReceiveCouponApi {
        this.coupon_id = couponId
        return this
    }

    /**
     * 响应数据模型
     */
    class Bean {
        /**
         * Starts as null, so getSuccess() returns null rather than false whenever the field was
         * never filled.
         */
        private var success: Boolean? = null
        private var message: String? = null
        private var coupon_record_id: String? = null

        fun getSuccess(): Boolean? {
            return success
        }

        fun getMessage(): String? {
            return message
        }

        fun getCouponRecordId(): String? {
            return coupon_record_id
        }

    }

}
