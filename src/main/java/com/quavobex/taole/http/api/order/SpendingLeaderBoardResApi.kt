/*
 * Describes a request to orders/SpendingLeaderBoardRes/ carrying a rank_id, which is empty until
 * the chainable setRankId sets it. RankingUserBean holds one ranked user, and its helpers format
 * the fee, score and rank for display. Its formatted properties delegate to the get functions and
 * use JvmName so that their getters don't clash with those functions.
 */
package com.quavobex.taole.http.api.order

import com.hjq.http.config.IRequestApi

/**
 * 消费排行榜接口请求类 - 获取指定排行榜的具体排名
 */
class SpendingLeaderBoardResApi : IRequestApi {
    
    /**
     * 排行榜ID
     */
    var rank_id: String = ""
    
    override fun getApi(): String {
        return "orders/SpendingLeaderBoardRes/"
    }
    
    /**
     * 设置排行榜ID
     */
    fun setRankId(rankId: String): SpendingLeaderBoardResApi {
        this.rank_id = rankId
        return this
    }
    
    /**
     * 消费排行榜响应数据类
     */
    data class RankingUserBean(
        val head_portrait: String = "",     // 用户头像地址
        val nick: String = "",              // 用户昵称
        val rank: Int = 0,                  // 排名
        val total_fee: Double = 0.0,        // 消费金额
        val total_scores: Double = 0.0,     // 分数
        val user_id: String = ""            // 用户ID
    ) {
        val formattedScores: String @JvmName("formattedScores") get() = getFormattedScores()
        val formattedTotalFee: String @JvmName("formattedTotalFee") get() = getFormattedTotalFee()

        /**
         * 获取格式化的消费金额
         */
        fun getFormattedTotalFee(): String {
            // %.2f always prints two decimals, so 12.5 becomes ¥12.50. String.format uses the
            // default locale, so the decimal separator can vary.
            return "¥${String.format("%.2f", total_fee)}"
        }
        
        /**
         * 获取格式化的分数
         */
        fun getFormattedScores(): String {
            // Formatting works the same way as for the fee, so 88.0 becomes 88.00分.
            return "${String.format("%.2f", total_scores)}分"
        }
        
        /**
         * 获取排名显示文本
         */
        fun getRankText(): String {
            // Every branch produces the same 第N名 form, so the default rank 0 gives 第0名.
            return when (rank) {
                1 -> "第1名"
                2 -> "第2名"
                3 -> "第3名"
                else -> "第${rank}名"
            }
        }
        
        /**
         * 是否为前三名
         */
        fun isTopThree(): Boolean {
            // True only for ranks 1, 2 or 3; the default 0 and any negative rank are false.
            return rank in 1..3
        }
    }
}
