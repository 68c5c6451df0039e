/*
 * Requests an SMS code from user/SendSMSCode for the number in mobile, which can be set directly
 * or through the chaining setMobile_2.
 */
package com.quavobex.taole.http.api.user

import com.hjq.http.config.IRequestApi

/**
 * 发送验证码获取接口
 */
class SendAuthCodeApi : IRequestApi {

    var mobile: String = ""

    fun setMobile_2(mobile: String): SendAuthCodeApi {
        this.mobile = mobile
        return this
    }

    override fun getApi(): String = "user/SendSMSCode"

    class Bean
}
