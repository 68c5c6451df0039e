/*
 * Carries the market id for a market/RevokeGoodsMarket/ request, with a chaining setter and a
 * getter for the same value.
 */
package com.quavobex.taole.http.api.market

import com.hjq.http.config.IRequestApi

/**
 *     desc   : 撤回拍卖
 */
class RevokeGoodsMarketApi : IRequestApi {
    override fun getApi(): String {
        return "market/RevokeGoodsMarket/"
    }

    private var market_id: String = ""
    fun setMarketId(marketId: String): RevokeGoodsMarketApi {
        this.market_id = marketId
        return this
    }

    fun getMarketId(): String {
        return market_id
    }

    /**
     * success defaults to true, so a Bean built without arguments reports success.
     */
    data class Bean(
        val success: Boolean = true
    )

}
