/*
 * Names the system/GetPayConfig endpoint, whose Bean carries one isTestPay flag that defaults to
 * false.
 */
package com.quavobex.taole.http.api.system

import com.hjq.http.config.IRequestApi

/**
 * api - system/GetPayConfig
 *
 * 获取支付配置接口
 */
class GetPayConfigApi : IRequestApi {
    override fun getApi(): String = "system/GetPayConfig"
    
    /** 响应参数 */
    data class Bean(
        val isTestPay: Boolean = false    // 是否为测试支付
    )
}
