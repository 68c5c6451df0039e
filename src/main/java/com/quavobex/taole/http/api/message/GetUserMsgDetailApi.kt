package com.quavobex.taole.http.api.message

import com.hjq.http.config.IRequestApi

/**
 * 获取用户消息详情
 * @param user_msg_id 用户消息id
 */
class GetUserMsgDetailApi : IRequestApi {
    private var user_msg_id: Int? = null

    override fun getApi(): String {
        return "message/GetUserMsgDetail"
    }

    fun setUserMsgId(userMsgId: Int): GetUserMsgDetailApi {
        this.user_msg_id = userMsgId
        return this
    }

    class Bean {
        val message: MessageDetail? = null
        val param: MessageParam? = null
    }

    class MessageDetail {
        val template: String? = null
        val orderId: String? = null
    }

    /**
     * The values filled into the message template: the prize's name and image.
     */
    class MessageParam {
        val commodityName: String? = null
        val skuBlindBoxImgUrl: String? = null
    }
}
