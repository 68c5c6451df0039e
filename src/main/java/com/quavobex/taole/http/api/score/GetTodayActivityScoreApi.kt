/*
 * Request for today's point-claim summary of one activity. Bean returns the points still
 * claimable, the number of claims and the points already claimed for the date.
 */
package com.quavobex.taole.http.api.score

import com.hjq.http.config.IRequestApi

/**
 * API接口：获取今日活动积分领取情况
 */
class GetTodayActivityScoreApi : IRequestApi {

    private var activity_id: String? = null

    override fun getApi(): String {
        // Unlike the other score endpoints here, this path begins with taole_app/.
        return "taole_app/score/GetTodayActivityScore/"
    }

    /**
     * Chains like the other setters; passing null leaves activity_id unset.
     */
    fun setActivityId(activityId: String?): GetTodayActivityScoreApi {
        this.activity_id = activityId
        return this
    }

    /**
     * 返回数据Bean对象
     */
    class Bean {
        private val left_scores: Int? = null  // 用户今日剩余可领取的积分数
        private val claim_count: Int? = null  // 今日已领取的次数
        val date: String? = null  // 日期
        private val total_claimed_score: Int? = null  // 今日已领取积分数量

        val leftScores: Int? get() = left_scores
        val claimCount: Int? get() = claim_count
        val totalClaimedScore: Int? get() = total_claimed_score
    }
}
