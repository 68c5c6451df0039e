/*
 * Describes a request to the "products/GiveUserCoupons/" path with an integer paid amount and a
 * collection time, both set through chaining setters. The reply model Bean declares no fields.
 */
package com.quavobex.taole.http.api.coupon

import com.hjq.http.config.IRequestApi

class GiveUserCouponsApi : IRequestApi {

    override fun getApi(): String {
        return "products/GiveUserCoupons/"
    }

    /**
     * 实付金额
     */
    private var actual_fee: Int = 0

    /**
     * 领取时间
     */
    private var collect_time: String = ""

    fun setActualFee(actualFee: Int): GiveUserCouponsApi {
        this.actual_fee = actualFee
        return this
    }

    fun setCollectTime(collectTime: String): GiveUserCouponsApi {
        this.collect_time = collectTime
        return this
    }

    /**
     * 响应数据模型
     */
    class Bean {

    }

}
