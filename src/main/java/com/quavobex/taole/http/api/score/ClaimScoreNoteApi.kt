/*
 * Request for a page of the user's point-claim records, filtered by date, activity and a list of
 * claim statuses. Bean holds the paging totals and the list of ClaimRecord rows. Setters chain by
 * returning this and can be called in any order. Every filter and paging field stays null until it
 * is set.
 */
package com.quavobex.taole.http.api.score

import com.hjq.http.config.IRequestApi

/**
 * API接口：用户积分领取流水记录查询
 */
class ClaimScoreNoteApi : IRequestApi {

    private var date_time: String? = null
    private var activity_id: String? = null
    /**
     * A list, so one query can match several claim statuses at once; null leaves this filter
     * unset.
     */
    private var claim_status: List<Int>? = null
    private var page: Int? = null
    private var per_page: Int? = null

    override fun getApi(): String {
        return "score/ClaimScoreNote/"
    }

    /**
     * 设置日期时间
     * @param dateTime 日期时间
     */
    fun setDateTime(dateTime: String?): ClaimScoreNoteApi {
        this.date_time = dateTime
        return this
    }

    /**
     * 设置活动ID
     * @param activityId 活动ID（可选）
     */
    fun setActivityId(activityId: String?): ClaimScoreNoteApi {
        this.activity_id = activityId
        return this
    }

    /**
     * 设置领取状态
     * @param claimStatus 领取状态筛选
     */
    fun setClaimStatus(claimStatus: List<Int>?): ClaimScoreNoteApi {
        this.claim_status = claimStatus
        return this
    }

    /**
     * 设置页码
     * @param page 页码
     */
    fun setPage(page: Int): ClaimScoreNoteApi {
        this.page = page
        return this
    }

    /**
     * 设置每页条数
     * @param perPage 每页个数
     */
    fun setPerPage(perPage: Int): ClaimScoreNoteApi {
        this.per_page = perPage
        return this
    }

    /**
     * 设置查询参数
     * @param claimStatus 领取状态筛选，可空
     * @param page 页码
     * @param perPage 每页个数
     */
    fun setQueryParams(claimStatus: List<Int>?, page: Int, perPage: Int): ClaimScoreNoteApi {
        // Overwrites only the status and paging fields; date_time and activity_id keep what
        // earlier setters stored. For example, setDateTime(d) followed by setQueryParams(null, 2,
        // 20) keeps d and asks for page 2 at 20 rows per page.
        this.claim_status = claimStatus
        this.page = page
        this.per_page = perPage
        return this
    }

    /**
     * 返回数据Bean对象
     */
    class Bean {
        val total: Int? = null  // 总记录条数
        val pages: Int? = null  // 总页数
        val page: Int? = null   // 当前页码
        private val per_page: Int? = null  // 每页记录数
        private val claim_record: List<ClaimRecord>? = null  // 积分领取记录列表

        /**
         * The camelCase getters expose the private snake_case fields; claimRecord is null, not
         * empty, when the list was not filled.
         */
        val perPage: Int? get() = per_page
        val claimRecord: List<ClaimRecord>? get() = claim_record
    }

    class ClaimRecord {
        val id: Int? @JvmName("id") get() = Id

        val Id: Int? = null
        private val claim_time: String? = null  // 领取时间
        private val user_id: String? = null  // 用户ID
        private val activity_id: String? = null  // 活动ID
        private val activity_kind: Int? = null  // 活动类型
        private val claimed_score: Int? = null  // 领取的积分
        private val claim_status: Int? = null  // 领取状态
        val remark: String? = null  // 备注
        private val consecutive_days: Int? = null  // 连续签到天数
        private val blindbox_id: String? = null  // 盲盒ID
        private val commodity_id: String? = null  // 商品ID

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
