/*
 * Describes a request to orders/ShowSpendingLeaderBoard/ carrying an is_show flag that defaults to
 * 1, plus LeaderBoardBean, one leaderboard entry whose helpers turn raw fields into display text.
 * setIsShow returns the same instance so it can be chained. Several bean accessors carry JvmName
 * so their JVM names don't clash with the explicitly declared functions.
 */
package com.quavobex.taole.http.api.order

import com.hjq.http.config.IRequestApi

/**
 * 获取消费排行榜列表接口请求类
 */
class ShowSpendingLeaderBoardApi : IRequestApi {
    
    private var is_show: Int = 1
    
    override fun getApi(): String {
        return "orders/ShowSpendingLeaderBoard/"
    }
    
    /**
     * 设置展示状态
     * @param isShow 0-不展示，1-展示
     */
    fun setIsShow(isShow: Int): ShowSpendingLeaderBoardApi {
        this.is_show = isShow
        return this
    }
    
    /**
     * 排行榜列表响应数据类
     */
    data class LeaderBoardBean(
        val Id: String = "",
        val account: String = "",
        val begin_time: String = "",
        val create_time: String = "",
        val end_time: String = "",
        @get:JvmName("isShowValue") val is_show: Int = 0,
        val name: String = "",
        val state: Int = 0, // 0-未开始，1-进行中，2-已结束
        val type: Int = 0
    ) {
        /**
         * Without the JvmName this getter would compile to getLeaderBoardId and clash with the
         * function below; both return Id.
         */
        val leaderBoardId: String @JvmName("leaderBoardId") get() = getLeaderBoardId()
        /**
         * Renamed for the same reason: the is_show property getter and this function would
         * otherwise share a JVM signature.
         */
        @JvmName("is_show_2")
        fun is_show(): Int = is_show
        val leaderBoardName: String @JvmName("leaderBoardName") get() = getLeaderBoardName()

        /**
         * 获取排行榜名称
         */
        fun getLeaderBoardName(): String {
            // An empty name falls back to the placeholder, so "" gives 未知排行榜, while any non-empty
            // name is returned unchanged.
            return name.ifEmpty { "未知排行榜" }
        }
        
        /**
         * 获取排行榜ID
         */
        fun getLeaderBoardId(): String {
            return Id
        }
        
        /**
         * 获取状态描述
         */
        fun getStateDescription(): String {
            // Any state outside 0 to 2, for example 5, yields 未知状态.
            return when (state) {
                0 -> "未开始"
                1 -> "进行中"
                2 -> "已结束"
                else -> "未知状态"
            }
        }
        
        /**
         * 判断是否为进行中的榜单
         */
        fun isActive(): Boolean {
            return state == 1
        }
        
        /**
         * 判断是否可以展示
         */
        fun canShow(): Boolean {
            return is_show == 1
        }
        
        /**
         * 获取格式化的时间范围
         */
        fun getTimeRangeDescription(): String {
            // substring throws when either time has fewer than 10 characters, and the catch turns
            // that into the fallback text; otherwise only the first 10 characters of each time are
            // kept.
            return try {
                val startDate = begin_time.substring(0, 10) // 取日期部分
                val endDate = end_time.substring(0, 10) // 取日期部分
                "$startDate 至 $endDate"
            } catch (e: Exception) {
                "时间范围未知"
            }
        }
    }
}
