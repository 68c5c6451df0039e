/*
 * Turns a message item from the user message list API into a flat notification record, replacing
 * each null with an empty string or false. fromApiMessage maps the numeric kind through
 * convertKindToType to one MessageType string and stores it in both type and iconType.
 * getIconResId later chooses a drawable from iconType.
 */
package com.quavobex.taole.http.model

import com.quavobex.taole.R
import com.quavobex.taole.http.api.user.UserMsgListApi

/**
 * 消息通知数据类
 */
data class MessageNotificationBean(
    val id: String = "",           // 消息ID
    val type: String = "",         // 消息类型
    val title: String = "",        // 消息标题
    val content: String = "",      // 消息内容
    val time: String = "",         // 消息时间
    val isRead: Boolean = false,   // 是否已读
    val iconType: String = "",     // 图标类型（用于确定显示哪个图标）
    val orderId: String = "",      // 订单ID
    val template: String = "",     // 消息模板
) {
    /**
     * 根据消息类型获取对应的图标
     */
    fun getIconResId(): Int {
        // Every branch, else included, currently yields the same drawable, so giving one type its
        // own icon means editing only that branch.
        return when (iconType) {
            MessageType.LOGISTICS -> R.drawable.user_msg_ic
            MessageType.SYSTEM -> R.drawable.user_msg_ic
            MessageType.ACTIVITY_NOT_WIN -> R.drawable.user_msg_ic
            MessageType.COUPON_NEW -> R.drawable.user_msg_ic
            MessageType.DRAW_REWARD_WIN -> R.drawable.user_msg_ic
            MessageType.ACTIVITY_WIN -> R.drawable.user_msg_ic
            else -> R.drawable.user_msg_ic
        }
    }

    companion object {
        /**
         * 从API消息数据转换为消息通知数据
         */
        fun fromApiMessage(apiMessage: UserMsgListApi.MessageItem): MessageNotificationBean {
            val messageData = apiMessage.message
            // A null message or an unlisted kind becomes SYSTEM: kind 4 gives "coupon_new", while
            // kind 7 or null gives "system".
            val messageType = convertKindToType(messageData?.kind)
            
            // Title falls back to name only when title is null, not when it is empty. A null id,
            // time or read flag becomes "" or false.
            return MessageNotificationBean(
                id = apiMessage.id?.toString() ?: "",
                type = messageType,
                title = messageData?.title ?: messageData?.name ?: "",
                content = messageData?.copywriting ?: "",
                time = apiMessage.msgTime ?: "",
                isRead = apiMessage.isRead ?: false,
                iconType = messageType,
                orderId = messageData?.orderId ?: "",
                template = messageData?.template ?: ""
            )
        }
        
        /**
         * 将API的kind转换为本地消息类型
         */
        private fun convertKindToType(kind: Int?): String {
            // RANKINGLIST is produced here but has no branch in getIconResId, so it takes the else
            // icon.
            return when (kind) {
                1 -> MessageType.ACTIVITY_NOT_WIN
                2 -> MessageType.ACTIVITY_WIN
                3 -> MessageType.DRAW_REWARD_WIN
                4 -> MessageType.COUPON_NEW
                5 -> MessageType.LOGISTICS
                6 -> MessageType.RANKINGLIST
                else -> MessageType.SYSTEM
            }
        }
    }

    /**
     * 消息类型常量
     */
    object MessageType {
        /**
         * These values are stored in type and iconType and matched in getIconResId, so changing
         * one changes what those matches accept.
         */
        const val SYSTEM = "system"                    // 系统消息
        const val LOGISTICS = "logistics"              // 物流通知
        const val ACTIVITY_NOT_WIN = "activity_not_win" // 活动未中奖通知
        const val ACTIVITY_WIN = "activity_win"         // 活动中奖通知
        const val COUPON_NEW = "coupon_new"            // 新增优惠券通知
        const val DRAW_REWARD_WIN = "draw_reward_win"  // 抽奖中奖通知
        const val RANKINGLIST = "rankinglist"          // 榜单通知
    }
}
