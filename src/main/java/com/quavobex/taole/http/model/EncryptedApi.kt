package com.quavobex.taole.http.model

/**
 * 标记 API 需要加密传输
 */
interface EncryptedApi {
    /**
     * 是否需要对该接口请求加密
     */
    fun needEncryption(): Boolean = true
}
