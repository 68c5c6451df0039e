/*
 * Sends a profile update to user/modifyusermsg/, optionally with an avatar as a multipart part,
 * and decodes the updated user into Bean. Calling setFile with a non-null part turns encryption
 * off through needEncryption. Bean keeps several snake_case fields private behind camel-case
 * reads.
 */
package com.quavobex.taole.http.api.user

import com.hjq.http.config.IRequestApi
import com.quavobex.taole.http.model.EncryptedApi

import okhttp3.MultipartBody

/**
 * 修改用户信息
 */
class ModifyUserMsgApi : IRequestApi, EncryptedApi {

    override fun getApi(): String = "user/modifyusermsg/"

    /** A file goes as multipart/form-data, which encrypted JSON cannot carry. */
    override fun needEncryption(): Boolean = file == null
    private var file: MultipartBody.Part? = null
    fun setFile(file: MultipartBody.Part?): ModifyUserMsgApi {
        this.file = file
        return this
    }

    /**
     * 接口返回的data：用户信息
     */
    class Bean {
        val avatarUrl: String? @JvmName("avatarUrl") get() = getAvatarUrl()

        val Id: Int? = null
        val telephone: String? = null
        val account: String? = null
        private val head_portrait: String? = null
        val name: String? = null
        val age: Int? = null
        val gender: String? = null
        val nick: String? = null
        val password: String? = null
        private val weixin_num: String? = null
        private val weixin_openId: String? = null
        val headPortrait: String?
            get() = head_portrait
        val weixinNum: String?
            get() = weixin_num
        val weixinOpenId: String?
            get() = weixin_openId
        /**
         * Falls back only when nick is null: an Id of 42 gives "用户42", a null Id gives "用户", and
         * an empty nick stays empty.
         */
        val displayNick: String
            get() = nick ?: "用户${Id ?: ""}"
        /**
         * Returns null or empty unchanged; otherwise appends a millisecond timestamp as t, so
         * a.png becomes a.png?t=<millis> and a.png?s=1 becomes a.png?s=1&t=<millis>, giving a
         * different URL on each call.
         */
        fun getAvatarUrl(): String? {
            if (head_portrait.isNullOrEmpty()) return head_portrait
            val suffix = if (head_portrait.contains("?")) "&" else "?"
            return head_portrait + suffix + "t=${System.currentTimeMillis()}"
        }
        fun hasAvatar(): Boolean = !head_portrait.isNullOrEmpty()
    }
}
