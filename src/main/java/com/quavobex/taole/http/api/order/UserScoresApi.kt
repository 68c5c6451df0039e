/*
 * Describes a request to orders/UserScores/ that holds a begin time, an end time and a list of
 * order types, each set by setters that return the same instance for chaining. setTimeRange sets
 * both times in one call. The two setOrderType overloads either take a list or wrap a single type,
 * and both replace any earlier value. Bean holds the returned total score, and its helpers
 * truncate the score for display and test whether it is positive.
 */
package com.quavobex.taole.http.api.order

import com.hjq.http.config.IRequestApi

/**
 * 获取用户总积分分数接口请求类 - 获取指定时间范围内用户的分数统计
 */
class UserScoresApi : IRequestApi {
    
    /**
     * 开始时间
     */
    var begin_time: String = ""
    
    /**
     * 结束时间
     */
    var end_time: String = ""
    
    /**
     * 订单类型列表，默认为空
     */
    var order_type: List<Int> = listOf()
    
    override fun getApi(): String {
        return "orders/UserScores/"
    }
    
    /**
     * 设置开始时间
     * @param beginTime 开始时间字符串
     */
    fun setBeginTime(beginTime: String): UserScoresApi {
        this.begin_time = beginTime
        return this
    }
    
    /**
     * 设置结束时间
     * @param endTime 结束时间字符串
     */
    fun setEndTime(endTime: String): UserScoresApi {
        this.end_time = endTime
        return this
    }
    
    /**
     * 设置订单类型
     * @param orderTypes 订单类型列表
     */
    fun setOrderType(orderTypes: List<Int>): UserScoresApi {
        this.order_type = orderTypes
        return this
    }
    
    /**
     * 设置单个订单类型
     * @param orderType 订单类型
     */
    fun setOrderType(orderType: Int): UserScoresApi {
        // Replaces the whole list, so calling this after the list overload leaves only this type;
        // for example, 3 gives [3].
        this.order_type = listOf(orderType)
        return this
    }
    
    /**
     * 设置时间范围
     * @param beginTime 开始时间字符串
     * @param endTime 结束时间字符串
     */
    fun setTimeRange(beginTime: String, endTime: String): UserScoresApi {
        this.begin_time = beginTime
        this.end_time = endTime
        return this
    }
    
    /**
     * 用户分数统计响应数据类
     */
    data class Bean(
        val scores: Double = 0.0            // 用户总分数
    ) {
        val formattedScores: String @JvmName("formattedScores") get() = getFormattedScores()

        /**
         * 获取格式化的分数显示
         */
        fun getFormattedScores(): String {
            // toInt truncates toward zero, so 99.9 gives 99分 and -0.5 gives 0分.
            return "${scores.toInt()}分"
        }
        
        /**
         * 获取分数的整数部分
         */
        fun getScoresInt(): Int {
            return scores.toInt()
        }
        
        /**
         * 判断是否有分数
         */
        fun hasScores(): Boolean {
            // The test is strictly positive, so 0.0 and negatives count as no score, while 0.4
            // counts as a score even though it displays as 0分.
            return scores > 0
        }
    }
}
