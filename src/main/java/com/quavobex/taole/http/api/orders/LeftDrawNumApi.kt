package com.quavobex.taole.http.api.orders

import com.hjq.http.config.IRequestApi

/**
 * 用户在活动中剩余可抽次数API
 */
class LeftDrawNumApi : IRequestApi {

    override fun getApi(): String {
        return "orders/LeftDrawNum/"
    }

    /**
     * Stays null until setSingleBoxId runs, and that setter accepts only a non-null id.
     */
    private var single_box_id: String? = null

    fun setSingleBoxId(singleBoxId: String): LeftDrawNumApi {
        single_box_id = singleBoxId
        return this
    }

    fun getSingleBoxId(): String? {
        return single_box_id
    }

    /**
     * 响应消息数据类
     */
    data class Bean(
        val left_draw_num: Int = 0
    )

    /**
     * The user's draw limit in this single box: draws already made and draws still allowed.
     */
    data class DrawLimitInfo(
        val user_count: Int = 0,
        val remaining_count: Int = 0
    )
}
