/*
 * Checks whether a phone number is registered: setTelephone stores the number and returns the same
 * instance for chaining. Bean exposes the three response flags through camel-case reads of its
 * snake_case fields.
 */
package com.quavobex.taole.http.api.user

import com.hjq.http.config.IRequestApi

/**
 * 验证手机号是否已经注册
 */
class MobileIsRegisterApi : IRequestApi {

    private var telephone: String = ""

    fun setTelephone(telephone: String): MobileIsRegisterApi {
        this.telephone = telephone
        return this
    }

    override fun getApi(): String = "user/MobileIsRegister"

    /**
     * 响应：is_register 是否已注册；we_chat 是否绑定第三方微信；apple_id 是否绑定苹果
     */
    class Bean {
        val isRegister: Boolean @JvmName("isRegister") get() = getIsRegister()

        /**
         * All three flags default to false, so a response that omits one reads as not registered
         * or not bound.
         */
        var is_register: Boolean = false

        var we_chat: Boolean = false

        var apple_id: Boolean = false

        fun getIsRegister(): Boolean = is_register

        val weChat: Boolean
            get() = we_chat

        val appleId: Boolean
            get() = apple_id

    }
}
