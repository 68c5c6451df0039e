/*
 * Describes a login call to system/login/; telephone and password are set through chainable
 * setters that accept null, and Bean expects a code, message and untyped data.
 */
package com.quavobex.taole.http.api.system

import com.hjq.http.config.IRequestApi

/**
 * @Description: 登录接口
 */
class LoginApi : IRequestApi {


    override fun getApi(): String {

        return "system/login/"
    }

    private var telephone: String? = null

    fun setTelephone(telephone: String?): LoginApi {
        this.telephone = telephone
        return this
    }

    private var password: String? = null

    fun setPassword(password: String?): LoginApi {
        this.password = password
        return this
    }


    class Bean {
        val data: Any? = null
        val msg: String? = null
        val code: Int? = null

    }
}
