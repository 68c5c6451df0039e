/*
 * Describes the code/checkout request; phone and code are filled through setters that each return
 * this, so both can be set in one chained expression.
 */
package com.quavobex.taole.http.api

import com.hjq.http.config.IRequestApi

/**
 *    desc   : 短信验证码验证接口
 */
class VerifyCodeApi : IRequestApi {

    override fun getApi(): String {
        return "code/checkout"
    }

    private var phone: String? = null
    private var code: String? = null

    fun setPhone(phone: String?): VerifyCodeApi {
        this.phone = phone
        return this
    }

    fun setCode(code: String?): VerifyCodeApi {
        this.code = code
        return this
    }


}
