/*
 * Updates the nickname and gender through user/modifyusermsg/ without a file. Each setter uses
 * apply, so it stores its value and returns the same instance for chaining, and any field never
 * set stays null. Bean mirrors the user record: age is a String here, and the head portrait and
 * WeChat fields are read through camel-case properties.
 */
package com.quavobex.taole.http.api.user

import com.hjq.http.config.IRequestApi

/**
 * 更新用户资料（修改昵称、性别等）
 * 使用 user/modifyusermsg/，传 user_account_id、nick、gender，不传 file
 */
class UpdateUserProfileApi : IRequestApi {
    private var user_account_id: String? = null
    private var nick: String? = null
    private var gender: String? = null
    override fun getApi(): String = "user/modifyusermsg/"
    fun setUserAccountId(userAccountId: String) = apply {
        this.user_account_id = userAccountId
    }
    fun setNick(nick: String) = apply {
        this.nick = nick
    }
    fun setGender(gender: String) = apply {
        this.gender = gender
    }

    class Bean {
        val account: String? = null
        val telephone: String? = null
        val name: String? = null
        val password: String? = null
        val nick: String? = null
        val age: String? = null
        val gender: String? = null
        private val head_portrait: String? = null
        val Id: Int? = null
        private val weixin_openId: String? = null
        private val weixin_num: String? = null
        val headPortrait: String?
            get() = head_portrait
        val weixinOpenId: String?
            get() = weixin_openId
        val weixinNum: String?
            get() = weixin_num
    }
}
