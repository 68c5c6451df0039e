/*
 * Describes the request for a user's message list and the shape of its response. Chained setters
 * fill private snake_case fields and return the same instance, and getApi supplies the relative
 * path. The response is a bare JSON array read into Bean, and each MessageItem exposes camelCase
 * getters over its raw fields.
 */
package com.quavobex.taole.http.api.user

import com.hjq.http.config.IRequestApi

/**
 * 获取消息
 * @param user_id 用户id
 * @param kind 消息类型
 * @param is_read 是否查询已读
 */
class UserMsgListApi : IRequestApi {
    /**
     * Reads and writes the same private user_id field that setUserId fills.
     */
    var userId: String?
        @JvmName("userId") get() = user_id
        @JvmName("userId") set(value) { user_id = value }

    private var user_id: String? = null
    private var kind: Int? = null
    private var is_read: Boolean? = null

    override fun getApi(): String {
        return "message/UserMsgList"
    }

    fun setUserId(userId: String): UserMsgListApi {
        this.user_id = userId
        return this
    }

    fun setKind(kind: Int): UserMsgListApi {
        this.kind = kind
        return this
    }

    fun setIsRead(is_read: Boolean): UserMsgListApi {
        this.is_read = is_read
        return this
    }

    /**
     * Subclassing ArrayList lets the whole response body, a top-level array, deserialize straight
     * into a list of MessageItem.
     */
    class Bean : ArrayList<MessageItem>()

    class MessageItem {
        /**
         * Read-only views over the raw fields below, whose names match the response keys as they
         * stand.
         */
        val id: Int? @JvmName("id") get() = Id
        val isRead: Boolean? @JvmName("isRead") get() = is_read
        val msgTime: String? @JvmName("msgTime") get() = msg_time

        val Id: Int? = null
        @get:JvmName("getMsgTime")
        val msg_time: String? = null
        @get:JvmName("getIsRead")
        val is_read: Boolean? = null
        val message: MessageDetail? = null
    }

    class MessageDetail {
        val name: String? = null
        val title: String? = null
        val copywriting: String? = null
        val template: String? = null
        val kind: Int? = null
        val orderId: String? = null
    }
}
