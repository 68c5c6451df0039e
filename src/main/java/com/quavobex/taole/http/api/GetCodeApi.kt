/*
 * Describes the code/get request, whose single field, the phone number, is filled through the
 * chainable setPhone before sending.
 */
package com.quavobex.taole.http.api

import com.hjq.http.config.IRequestApi

/**
 * 获取验证码接口
 */
class GetCodeApi : IRequestApi {

    private var phone: String? = null

    override fun getApi(): String {
        return "code/get"
    }

    /**
     * 设置手机号
     */
    fun setPhone(phone: String?): GetCodeApi {
        this.phone = phone
        return this
    }
}
