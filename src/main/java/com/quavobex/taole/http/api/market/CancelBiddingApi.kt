/*
 * Request to "market/CancelBidding/" that cancels the bid identified by market_id, a name pinned
 * by the Gson annotation; Bean reads back a status string.
 */
package com.quavobex.taole.http.api.market

import com.google.gson.annotations.SerializedName
import com.hjq.http.config.IRequestApi

class CancelBiddingApi : IRequestApi {

    @SerializedName("market_id")
    private var market_id: String = ""

    override fun getApi(): String {
        return "market/CancelBidding/"
    }

    fun setMarketId(marketId: String): CancelBiddingApi {
        market_id = marketId
        return this
    }

    class Bean {
        // 状态
        val status: String = ""
    }
}
