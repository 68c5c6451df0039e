/*
 * Describes a registration call to system/register/ with nick, telephone, role and password, each
 * set through a chainable setter that returns the same object; Bean expects code, message and
 * untyped data.
 */
package com.quavobex.taole.http.api.system

import com.hjq.http.config.IRequestApi

/**
 * @Description: 注册接口
 */
class RegisterApi : IRequestApi {


    override fun getApi(): String {

        return "system/register/"
    }

    private var nick: String? = null

    fun setNick(nick: String?): RegisterApi {
        this.nick = nick
        return this
    }

    private var telephone: String? = null

    fun setTelephone(telephone: String?): RegisterApi {
        this.telephone = telephone
        return this
    }


    /** 用户角色 */
    private var role: Int? = null

    fun setRole(role: Int?): RegisterApi {
        this.role = role
        return this
    }

    private var password: String? = null

    fun setPassword(password: String?): RegisterApi {
        this.password = password
        return this
    }

    class Bean {
        val data: Any? = null
        val msg: String? = null
        val code: Int? = null

    }
}
