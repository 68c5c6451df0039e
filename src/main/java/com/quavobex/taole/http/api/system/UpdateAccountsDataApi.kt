/*
 * Names the system/updateaccountsdata endpoint, which takes no request fields; its Bean expects
 * code, message and an untyped data payload.
 */
package com.quavobex.taole.http.api.system

import com.hjq.http.config.IRequestApi

/**
 * api - system/updateaccountsdata
 *
 * 更新用户收益数据接口
 */
class UpdateAccountsDataApi : IRequestApi {
    override fun getApi(): String = "system/updateaccountsdata"
    
    class Bean {
        val code: Int? = null   // 接口状态
        val msg: String? = null // 返回信息
        val data: Any? = null   // 用户账户数据
    }
}
