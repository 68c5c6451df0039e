/*
 * Wraps every server response as a business code, a message and a typed data field. Gson fills the
 * fields, while the getters and JvmName annotations give Java callers stable names. Callers use
 * the code to tell success from token expiry.
 */
package com.quavobex.taole.http.model

/**
 * 返回数据泛型，jsonModel：最外层数据模型
 */
open class HttpData<T> {
    /**
     * 请求结果码，自己应用服务器的 Code，非 Http 请求响应码
     */
    @get:JvmName("code") val code = 0
    /**
     * 提示消息
     */
    private val msg: String? = null
    /**
     * 返回数据
     */
    @get:JvmName("data") val data: T? = null

    @get:JvmName("message") val message: String? get() = msg

    @get:JvmName("requestSucceed") val isRequestSucceed: Boolean get() = isRequestSucceed()

    fun getMessage(): String? = msg
    fun getCode(): Int = code
    fun getData(): T? = data

    /**
     * 请求是否成功
     */
    fun isRequestSucceed(): Boolean {
        // Any code in this set counts as success, not only 200.
        return code == 200 || code == 10000 || code == 503 || code == 501 || code == 400 || code == 401 || code == 517
    }

    /**
     * 登录是否失效
     */
    fun isTokenFailure(): Boolean {
        // Only code 1001 marks the login as expired.
        return code == 1001
    }
}
