/*
 * Holds the buyer account and market id for a market/RefuseBidding/ request, set through chaining
 * setters and read back through plain getters. The reply maps to a Bean holding a single status
 * string.
 */
package com.quavobex.taole.http.api.market

import com.hjq.http.config.IRequestApi

class RefuseBiddingApi : IRequestApi {
    override fun getApi(): String {
        return "market/RefuseBidding/"
    }

    private var buyer_user_account: String = ""
    fun setBuyerUserAccount(buyerUserAccount: String): RefuseBiddingApi {
        this.buyer_user_account = buyerUserAccount
        return this
    }

    private var market_id: String = ""
    fun setMarketId(marketId: String): RefuseBiddingApi {
        this.market_id = marketId
        return this
    }

    fun getBuyerUserAccount(): String {
        return buyer_user_account
    }

    fun getMarketId(): String {
        return market_id
    }


    /**
     * status has no default, so unlike the other Beans here it must be given when one is built.
     */
    data class Bean(
        val status: String
    )

}
