/*
 * Thin wrappers over the EasyConfig singleton that add or remove request parameters and headers
 * applied globally, and set or clear a single request interceptor. The batch methods loop over the
 * single-entry ones, and createCustomInterceptor only hands back a function for
 * setRequestInterceptor.
 */
package com.quavobex.taole.utils

import com.hjq.http.EasyConfig
import com.hjq.http.config.IRequestApi
import com.hjq.http.model.HttpHeaders
import com.hjq.http.model.HttpParams

/**
 * HTTP全局配置工具类
 * 用于设置全局参数、请求头等配置
 */
object HttpUtils {


    /**
     * 添加全局参数
     */
    fun addGlobalParam(key: String, value: String) {
        EasyConfig.getInstance().addParam(key, value)
    }

    /**
     * 删除全局参数
     */
    fun removeGlobalParam(key: String) {
        EasyConfig.getInstance().removeParam(key)
    }

    /**
     * 添加全局请求头
     */
    fun addGlobalHeader(key: String, value: String) {
        EasyConfig.getInstance().addHeader(key, value)
    }

    /**
     * 删除全局请求头
     */
    fun removeGlobalHeader(key: String) {
        EasyConfig.getInstance().removeHeader(key)
    }

    /**
     * 设置请求拦截器
     */
    fun setRequestInterceptor(interceptor: (requestApi: IRequestApi, params: HttpParams, headers: HttpHeaders) -> Unit) {
        // Adapts the Kotlin function to the interceptor type EasyConfig expects; setting a new one
        // replaces the previous interceptor.
        EasyConfig.getInstance().setInterceptor { requestApi, params, headers ->
            interceptor(requestApi, params, headers)
        }
    }

    /**
     * 清除请求拦截器
     */
    fun clearAllGlobalConfig() {
        // Only removes the interceptor; params and headers added earlier stay in place until
        // removed key by key.
        EasyConfig.getInstance().setInterceptor(null)
    }

    /**
     * 批量添加全局参数
     */
    fun addGlobalParams(params: Map<String, String>) {
        // Each entry goes through addGlobalParam in map iteration order; an empty map changes
        // nothing.
        params.forEach { (key, value) ->
            addGlobalParam(key, value)
        }
    }

    /**
     * 批量添加全局请求头
     */
    fun addGlobalHeaders(headers: Map<String, String>) {
        headers.forEach { (key, value) ->
            addGlobalHeader(key, value)
        }
    }

    /**
     * 创建自定义拦截器
     */
    fun createCustomInterceptor(
        onIntercept: (api: IRequestApi, params: HttpParams, headers: HttpHeaders) -> Unit
    ): (requestApi: IRequestApi, params: HttpParams, headers: HttpHeaders) -> Unit {
        // Returns the same function unchanged; calling this alone registers nothing until the
        // result is passed to setRequestInterceptor.
        return onIntercept
    }
}
