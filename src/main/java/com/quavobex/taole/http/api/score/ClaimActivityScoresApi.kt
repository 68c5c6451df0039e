/*
 * Request for claiming activity points: the caller fills the activity, blind box and commodity IDs
 * through chained setters, and the response is read into Bean. Each setter returns the same
 * instance, so calls can be chained in any order. Fields stay null until a setter runs, and
 * passing null clears a value set earlier.
 */
package com.quavobex.taole.http.api.score

import com.hjq.http.config.IRequestApi

/**
 * API接口：领取活动积分
 */
class ClaimActivityScoresApi : IRequestApi {

    private var activity_id: String? = null
    private var blindbox_id: String? = null
    private var commodity_id: String? = null

    override fun getApi(): String {
        return "score/ClaimActivityScores/"
    }

    /**
     * 设置活动ID
     * @param activityId 活动ID
     */
    fun setActivityId(activityId: String?): ClaimActivityScoresApi {
        this.activity_id = activityId
        return this
    }

    /**
     * 设置盲盒ID
     * @param blindboxId 盲盒ID
     */
    fun setBlindboxId(blindboxId: String?): ClaimActivityScoresApi {
        this.blindbox_id = blindboxId
        return this
    }

    /**
     * 设置商品ID
     * @param commodityId 商品ID
     */
    fun setCommodityId(commodityId: String?): ClaimActivityScoresApi {
        this.commodity_id = commodityId
        return this
    }

    /**
     * 设置活动ID和盲盒ID
     * @param activityId 活动ID
     * @param blindboxId 盲盒ID
     */
    fun setParams(activityId: String?, blindboxId: String?): ClaimActivityScoresApi {
        // Sets two IDs in one call and leaves commodity_id as it was, so a value from an earlier
        // setCommodityId call is kept.
        this.activity_id = activityId
        this.blindbox_id = blindboxId
        return this
    }

    /**
     * 返回数据Bean
     */
    class Bean {
        /**
         * 领取积分数量
         */
        val score: Int? = null
        
        /**
         * 当日计数
         */
        private val today_count: Int? = null
        
        /**
         * 当日总积分
         */
        private val today_total_score: Int? = null

        /**
         * These camelCase getters expose the private snake_case fields and return null when the
         * response did not fill them.
         */
        val todayCount: Int? get() = today_count
        val todayTotalScore: Int? get() = today_total_score
    }
}
