/*
 * Names the system/getaccountsdata/ endpoint, which takes no request fields; its Bean expects a
 * code, a message and an untyped data payload.
 */
package com.quavobex.taole.http.api.system

import com.hjq.http.config.IRequestApi

/**
 * api - system/getaccountsdata/
 *
 * 获取用户收益数据接口
 */
class GetAccountsDataApi : IRequestApi {


    override fun getApi(): String = "system/getaccountsdata/"


    class Bean {
        val data: Any? = null // 用户账户数据
        val msg: String? = null // 返回信息
        val code: Int? = null   // 接口状态

    }

}
