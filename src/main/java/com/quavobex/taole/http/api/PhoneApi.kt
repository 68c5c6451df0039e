/*
 * Describes the user/phone request that binds a new phone number: preCode is the code for the
 * current number, phone is the new number and code is the one sent to it. Each setter returns this
 * for chaining.
 */
package com.quavobex.taole.http.api

import com.hjq.http.config.IRequestApi

/**
 * 绑定手机号接口
 */
class PhoneApi : IRequestApi {

    private var preCode: String? = null
    private var phone: String? = null
    private var code: String? = null

    override fun getApi(): String {
        return "user/phone"
    }

    /**
     * 设置原手机验证码
     */
    fun setPreCode(preCode: String?): PhoneApi {
        this.preCode = preCode
        return this
    }

    /**
     * 设置新手机号
     */
    fun setPhone(phone: String?): PhoneApi {
        this.phone = phone
        return this
    }

    /**
     * 设置新手机验证码
     */
    fun setCode(code: String?): PhoneApi {
        this.code = code
        return this
    }
}
