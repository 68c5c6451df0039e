/*
 * Request for the daily sign-in point claim of one activity. The response wraps a single claim
 * record in RecordData, and Bean adds flat getters that read through it. activity_id stays null
 * until setActivityId runs.
 */
package com.quavobex.taole.http.api.score

import com.hjq.http.config.IRequestApi

/**
 * API接口：签到领取积分
 */
class ClaimSignInScoreApi : IRequestApi {

    private var activity_id: String? = null

    override fun getApi(): String {
        return "score/ClaimSignInScore/"
    }

    /**
     * 设置活动ID
     * @param activityId 活动ID
     */
    fun setActivityId(activityId: String?): ClaimSignInScoreApi {
        this.activity_id = activityId
        return this
    }

    /**
     * 返回数据Bean对象
     */
    class Bean {
        /**
         * The only field filled from the response; every other Bean getter derives from it.
         */
        private val record_data: RecordData? = null

        /**
         * Returns the whole record. Each getter after it reads one value through a safe call, so
         * all of them return null instead of throwing when record_data is null.
         */
        val recordData: RecordData? get() = record_data
        
        // 扁平化访问的便捷方法
        val id: Int? get() = record_data?.Id
        val consecutiveDays: Int? get() = record_data?.consecutiveDays
        val claimedScore: Int? get() = record_data?.claimedScore
        val claimStatus: Int? get() = record_data?.claimStatus
        val remark: String? get() = record_data?.remark
        val activityId: String? get() = record_data?.activityId
        val userId: String? get() = record_data?.userId
        val claimTime: String? get() = record_data?.claimTime
    }
    
    /**
     * Has the same fields and getters as ClaimScoreNoteApi.ClaimRecord but no lowercase id alias;
     * Bean reads Id directly.
     */
    class RecordData {
        val Id: Int? = null
        private val claim_time: String? = null
        private val user_id: String? = null
        private val activity_id: String? = null
        private val activity_kind: Int? = null
        private val claimed_score: Int? = null
        private val claim_status: Int? = null
        val remark: String? = null
        private val consecutive_days: Int? = null
        private val blindbox_id: String? = null
        private val commodity_id: String? = null

        val claimTime: String? get() = claim_time
        val userId: String? get() = user_id
        val activityId: String? get() = activity_id
        val activityKind: Int? get() = activity_kind
        val claimedScore: Int? get() = claimed_score
        val claimStatus: Int? get() = claim_status
        val consecutiveDays: Int? get() = consecutive_days
        val blindboxId: String? get() = blindbox_id
        val commodityId: String? get() = commodity_id
    }
}
