/*
 * Describes the user/register request built from a phone, a verification code and a password, each
 * stored by a setter that returns this for chaining; the nested Bean declares no members, so no
 * reply field is read into it.
 */
package com.quavobex.taole.http.api

import com.hjq.http.config.IRequestApi

/**
 * 注册接口
 */
class RegisterApi : IRequestApi {

    private var phone: String? = null
    private var code: String? = null
    private var password: String? = null

    override fun getApi(): String {
        return "user/register"
    }

    /**
     * 设置手机号
     */
    fun setPhone(phone: String?): RegisterApi {
        this.phone = phone
        return this
    }

    /**
     * 设置验证码
     */
    fun setCode(code: String?): RegisterApi {
        this.code = code
        return this
    }

    /**
     * 设置密码
     */
    fun setPassword(password: String?): RegisterApi {
        this.password = password
        return this
    }

    class Bean
}
