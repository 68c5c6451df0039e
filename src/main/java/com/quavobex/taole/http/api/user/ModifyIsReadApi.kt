/*
 * Marks messages read via message/ModifyIsRead. The message IDs and the read flag can be set
 * through the chaining setters or through the messageIds and isRead properties, which read and
 * write the same private fields.
 */
package com.quavobex.taole.http.api.user

import com.hjq.http.config.IRequestApi

/**
 * 修改消息已读（message/ModifyIsRead）
 * 入参：message_id 信息ID集合；is_read 默认 true
 */
class ModifyIsReadApi : IRequestApi {
    var messageIds: List<Int>?
        @JvmName("messageIds") get() = message_id
        @JvmName("messageIds") set(value) { message_id = value }
    var isRead: Boolean
        @JvmName("isRead") get() = is_read
        @JvmName("isRead") set(value) { is_read = value }

    override fun getApi(): String = "message/ModifyIsRead"

    private var message_id: List<Int>? = null
    /**
     * Defaults to true, so calling only setMessageIds marks those messages as read.
     */
    private var is_read: Boolean = true

    fun setMessageIds(messageIds: List<Int>): ModifyIsReadApi {
        message_id = messageIds
        return this
    }

    fun setIsRead(isRead: Boolean): ModifyIsReadApi {
        is_read = isRead
        return this
    }

    class Bean
}
