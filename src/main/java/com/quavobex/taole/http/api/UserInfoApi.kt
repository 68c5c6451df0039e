/*
 * Describes the user/info request, which takes no parameters; its Bean declares no fields.
 */
package com.quavobex.taole.http.api

import com.hjq.http.config.IRequestApi

/**
 *    desc   : 获取用户信息
 */
class UserInfoApi : IRequestApi {

    override fun getApi(): String {
        return "user/info"
    }

    /** 用户信息 */
    class Bean
}
