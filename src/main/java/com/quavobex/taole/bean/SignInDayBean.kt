/*
 * Describes one day on a sign-in calendar, and derives its label and icon from the isToday,
 * isFuture and isSignedIn flags.
 */
package com.quavobex.taole.bean

import com.quavobex.taole.R

import java.util.Date

/**
 * 签到日期数据类
 */
data class SignInDayBean(
    val date: Date, // 日期
    val dateString: String, // 日期字符串
    val signInScore: Int, // 签到积分
    val isSignedIn: Boolean, // 是否已签到
    val isToday: Boolean, // 是否为今天
    val isFuture: Boolean, // 是否为未来日期
    val consecutiveDays: Int = 0 // 连续签到天数
) {
    /**
     * 获取显示文本
     */
    val displayText: String
        get() = when {
            isToday && isSignedIn -> "已签"
            isToday && !isSignedIn -> "今日"
            // Because the today checks come first, a day flagged both today and future shows "今日"
            // or "已签", never dateString.
            isFuture -> dateString
            isSignedIn -> "已签"
            else -> "未签"
        }
    
    /**
     * 获取签到状态图标资源ID
     */
    val signStateIconRes: Int
        get() = when {
            isSignedIn -> R.drawable.task_center_sigin_state_ic
            // A signed day always gets the signed icon; an unsigned future day or today shares one
            // icon.
            isFuture || isToday -> R.drawable.activity_task_top_xing_icon
            else -> R.drawable.task_center_no_sigin_state_ic
        }
}
