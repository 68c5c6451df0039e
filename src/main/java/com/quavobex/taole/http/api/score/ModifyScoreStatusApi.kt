package com.quavobex.taole.http.api.score

import com.hjq.http.config.IRequestApi

/**
 * API接口：用户积分领取流水状态修改
 */
class ModifyScoreStatusApi : IRequestApi {

    /**
     * Several records can be moved to one status in a single call. Both fields stay null until
     * their setters run.
     */
    private var record_id: List<Int>? = null
    private var claim_status: Int? = null

    override fun getApi(): String {
        return "score/ModityScoreStatus/"
    }

    fun setRecordIds(recordIds: List<Int>): ModifyScoreStatusApi {
        this.record_id = recordIds
        return this
    }

    fun setClaimStatus(status: Int): ModifyScoreStatusApi {
        this.claim_status = status
        return this
    }

    /**
     * 返回数据Bean对象
     */
    class Bean {
        private val claim_status: Int? = null  // 领取状态
        private val claim_time: String? = null  // 领取时间

        val claimStatus: Int? get() = claim_status
        val claimTime: String? get() = claim_time
    }
}
