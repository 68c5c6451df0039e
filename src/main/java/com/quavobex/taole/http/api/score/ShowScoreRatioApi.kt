/*
 * Request for the points ratio by exchange type and state; Bean holds the history entries and
 * today's ratio.
 */
package com.quavobex.taole.http.api.score

import com.hjq.http.config.IRequestApi

/**
 * API接口：获取比率
 */
class ShowScoreRatioApi : IRequestApi {

    private var exchange_type: Int? = null
    private var state: String? = null

    override fun getApi(): String {
        return "score/ShowScoreRatio/"
    }

    fun setQueryParams(exchangeType: Int?, state: String?): ShowScoreRatioApi {
        this.exchange_type = exchangeType
        this.state = state
        return this
    }

    /**
     * 返回数据Bean对象
     */
    class Bean {
        /**
         * The elements are typed Any, so their shape is left to the response parser.
         */
        val data: List<Any>? = null  // 历史数据
        private val today_data: Double? = null  // 今日比率

        val todayData: Double? get() = today_data
        
        /**
         * 获取今日比率，无数据时为 1.0
         */
        val scoreRatio: Double get() {
            // Falls back to 1.0 when today_data is null. For example, 0.85 gives 0.85 and a
            // missing value gives 1.0, so callers always get a number.
            return today_data?.toDouble() ?: 1.0
        }
    }
}
