/*
 * Describes a call to system/GetAppVersion whose request holds an app name defaulting to android,
 * and whose Bean models the version reply with helpers for forced update, display text and
 * download-link checks.
 */
package com.quavobex.taole.http.api.system

import com.hjq.http.config.IRequestApi

/**
 * api - system/GetAppVersion
 *
 * 获取最新版本信息
 */
class GetAppVersionApi : IRequestApi {
    /**
     * Both accessors are renamed to appName on the JVM so they do not clash with the chainable
     * setAppName below.
     */
    var appName: String
        @JvmName("appName") get() = app_name
        @JvmName("appName") set(value) { app_name = value }

    /** 应用名称 */
    var app_name = "android"

    override fun getApi(): String = "system/GetAppVersion"

    /**
     * 设置应用名称
     * @param appName 应用名称
     */
    fun setAppName(appName: String): GetAppVersionApi {
        this.app_name = appName
        return this
    }

    /** 响应参数 */
    data class Bean(
        val Id: Int = 0,                     // 版本号 ID
        val app_name: String = "",           // 应用名称
        val create_time: String = "",        // 创建时间
        val effect_time: String = "",        // 生效时间
        val lastversion: String = "",        // 版本信息
        val message: String = "",            // 更新日志显示
        val updatetype: Boolean = false,     // 是否强制更新
        val url: String = ""                 // 版本下载地址
    ) {
        /**
         * Renamed getters: a plain getId would clash with the getter of Id, and an isForceUpdate
         * getter would clash with the function below.
         */
        val id: Int @JvmName("id") get() = Id
        val isForceUpdate: Boolean @JvmName("forceUpdate") get() = isForceUpdate()

        /** 判断是否需要强制更新 */
        fun isForceUpdate(): Boolean = updatetype
        
        /** 获取用户可见的版本信息 */
        fun getFormattedVersionInfo(): String = "版本 $lastversion\n$message"
        
        /** 检查下载地址是否有效 */
        fun hasDownloadUrl(): Boolean = url.isNotEmpty()
    }
}
