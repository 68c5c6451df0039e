/*
 * Unbinds WeChat via user/UnbindThirdParty; unbind_type stays empty until setWechatUnbind sets it
 * to "wechat", the only value this class assigns.
 */
package com.quavobex.taole.http.api.user

import com.hjq.http.config.IRequestApi

/**
 * 解绑第三方微信（user/UnbindThirdParty）
 * 入参：unbind_type 传 'wechat'
 */
class UnbindThirdPartyApi : IRequestApi {

    override fun getApi(): String = "user/UnbindThirdParty"

    private var unbind_type: String = ""

    fun setWechatUnbind(): UnbindThirdPartyApi {
        unbind_type = "wechat"
        return this
    }

    class Bean
}
