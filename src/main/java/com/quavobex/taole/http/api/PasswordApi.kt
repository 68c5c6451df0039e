/*
 * Describes the user/password request, which carries a phone, a verification code and a password;
 * each setter stores one value and returns the same instance, so the three calls can be chained
 * before sending.
 */
package com.quavobex.taole.http.api

import com.hjq.http.config.IRequestApi

class PasswordApi : IRequestApi {

    private var phone: String? = null
    private var code : String? = null
    private var password: String? = null

    override fun getApi(): String {
        return "user/password"
    }

    /**
     * 设置手机号
     */
    fun setPhone(phone: String?): PasswordApi {
        this.phone = phone
        return this
    }

    fun setCode(code: String?): PasswordApi {
        this.code = code
        return this
    }

    /**
     * 设置密码
     */
    fun setPassword(password: String?): PasswordApi {
        this.password = password
        return this
    }

}
