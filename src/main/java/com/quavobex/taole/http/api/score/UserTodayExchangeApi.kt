/*
 * Request for today's cash-out details of points. The exchange type is 3 unless setExchangeType
 * changes it. Bean reports the used and remaining quota and a restriction flag.
 */
package com.quavobex.taole.http.api.score

import com.hjq.http.config.IRequestApi

/**
 * API接口：今日积分金额提现详情
 */
class UserTodayExchangeApi : IRequestApi {

    private var exchange_type: Int = 3

    override fun getApi(): String {
        return "score/UserTodayExchange/"
    }

    /**
     * 设置提现类型
     * @param exchangeType 提现类型
     */
    fun setExchangeType(exchangeType: Int): UserTodayExchangeApi {
        this.exchange_type = exchangeType
        return this
    }

    /**
     * 返回数据Bean对象
     */
    class Bean {
        /**
         * These fields are non-null with declared defaults of 0.0 and 0, so callers read them
         * without null checks.
         */
        val consume: Double = 0.0  // 今日已消耗提现额度
        val left: Double = 0.0  // 今日剩余提现额度
        val restriction: Int = 0  // 提现是否限制

        /**
         * Prints all three values; with the defaults this gives UserTodayExchangeBean(consume=0.0,
         * left=0.0, restriction=0).
         */
        override fun toString(): String {
            return "UserTodayExchangeBean(consume=$consume, left=$left, restriction=$restriction)"
        }
    }
}
