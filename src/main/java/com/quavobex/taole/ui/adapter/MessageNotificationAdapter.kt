/*
 * Shows MessageNotificationBean entries. Each row has an icon chosen by read state, the title,
 * time and content text, and a fixed action label. The title colour is chosen from the bean's type
 * string. This adapter attaches no click handling, so taps on rows are left to the containing
 * screen. All five views are found lazily and are nullable, so a missing id skips that field
 * without failing.
 */
package com.quavobex.taole.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter
import com.quavobex.taole.http.model.MessageNotificationBean

/**
 * 消息通知列表适配器
 */
class MessageNotificationAdapter(context: Context) : AppAdapter<MessageNotificationBean>(context) {
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }
    
    inner class ViewHolder : AppViewHolder(R.layout.message_notification_item) {
        
        /**
         * The by-lazy lookup runs once per holder, on first access during binding.
         */
        private val iconView: ImageView? by lazy { findViewById(R.id.iv_message_icon) }
        private val titleView: TextView? by lazy { findViewById(R.id.tv_message_title) }
        private val timeView: TextView? by lazy { findViewById(R.id.tv_message_time) }
        private val contentView: TextView? by lazy { findViewById(R.id.tv_message_content) }
        private val actionView: TextView? by lazy { findViewById(R.id.tv_message_action) }
        
        override fun onBindView(position: Int) {
            val item = getItem(position)
            
            // 设置图标：根据已读/未读状态显示不同图标
            if (item.isRead) {
                // Both branches set the icon, so a reused holder never shows the previous
                // message's read state. A read message gets the "used" icon and an unread one gets
                // the "unused" icon.
                iconView?.setImageResource(R.drawable.icon_message_notification_used)
            } else {
                iconView?.setImageResource(R.drawable.icon_message_notification_unused)
            }
            // 设置标题
            titleView?.text = item.title
            
            // 设置时间
            timeView?.text = item.time
            
            // 设置内容
            contentView?.text = item.content
            
            // 设置操作文本
            actionView?.text = "点击查看"
            
            // 根据通知类型设置不同的样式
            when (item.type) {
                "logistics" -> {
                    // 物流消息
                    titleView?.setTextColor(ContextCompat.getColor(context, R.color.black))
                }
                "system" -> {
                    // 系统消息
                    titleView?.setTextColor(ContextCompat.getColor(context, R.color.black))
                }
                "activity_not_win" -> {
                    // 活动未中奖
                    titleView?.setTextColor(ContextCompat.getColor(context, R.color.black))
                }
                "coupon_new" -> {
                    // 优惠券消息
                    titleView?.setTextColor(ContextCompat.getColor(context, R.color.black))
                }
                "draw_reward_win" -> {
                    // 抽奖奖励
                    titleView?.setTextColor(ContextCompat.getColor(context, R.color.black))
                }
                "activity_win" -> {
                    // 活动中奖
                    titleView?.setTextColor(ContextCompat.getColor(context, R.color.black))
                }
                else -> {
                    // Each of the six named types and any other value resolve to R.color.black. So
                    // a new type string needs no case of its own to get a title colour.
                    titleView?.setTextColor(ContextCompat.getColor(context, R.color.black))
                }
            }
        }
    }
}
