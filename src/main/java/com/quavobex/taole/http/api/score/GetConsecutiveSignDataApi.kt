/*
 * Request for the consecutive sign-in state of one activity. Bean reports the streak length,
 * whether today is already signed in and the past sign-in dates, each through a camelCase getter.
 */
package com.quavobex.taole.http.api.score

import com.hjq.http.config.IRequestApi

/**
 * API接口：获取连续签到信息
 */
class GetConsecutiveSignDataApi : IRequestApi {

    private var activity_id: String? = null

    override fun getApi(): String {
        return "score/GetConsecutiveSignData/"
    }

    /**
     * 设置活动ID
     * @param activityId 活动ID
     */
    fun setActivityId(activityId: String?): GetConsecutiveSignDataApi {
        this.activity_id = activityId
        return this
    }

    /**
     * 返回数据Bean对象
     */
    class Bean {
        private val consecutive_days: Int? = null  // 连续签到天数
        /**
         * A nullable Boolean, so it has three states: true, false, and null when the value was not
         * filled.
         */
        private val today_sign_in: Boolean? = null  // 今天是否已签到
        private val sign_date: List<String>? = null  // 历史签到日期

        val consecutiveDays: Int? get() = consecutive_days
        val todaySignIn: Boolean? get() = today_sign_in
        val signDate: List<String>? get() = sign_date
    }
}
