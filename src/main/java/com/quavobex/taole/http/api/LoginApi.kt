/*
 * Describes the user/login request carrying a phone and a password, each set by a setter that
 * returns this so calls chain; the nested Bean reads only a nullable token from the reply.
 */
package com.quavobex.taole.http.api

import com.hjq.http.config.IRequestApi

/**
 * 登录接口
 */
class LoginApi : IRequestApi {

    private var phone: String? = null
    private var password: String? = null

    override fun getApi(): String {
        return "user/login"
    }

    /**
     * 设置手机号
     */
    fun setPhone(phone: String?): LoginApi {
        this.phone = phone
        return this
    }

    /**
     * 设置密码
     */
    fun setPassword(password: String?): LoginApi {
        this.password = password
        return this
    }

    class Bean {
        val token: String? = null
    }
}
