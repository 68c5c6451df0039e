/*
 * Describes a request that places a bid on a market listing: getApi gives the path, and the
 * listing id and peach amount are stored through chained setters that each return the same
 * instance. Bean models one bid record with the same keys as OrderAuction in
 * QueryParticipateBiddingApi, but every field is non-null with an empty-string, zero or
 * empty-object default.
 */
package com.quavobex.taole.http.api.market

import com.hjq.http.config.IRequestApi

/**
 * 参与竞拍接口
 */
class ParticipateBiddingApi : IRequestApi {

    override fun getApi(): String = "market/ParticipateBidding/"

    class Bean {
        var Id: String = ""
        var auction_price: Double = 0.0
        var auction_state: Int = 0
        var auction_time: String = ""
        var auction_type: Int = 0
        var buyer_user: BuyerUser = BuyerUser()
        var goods_market: String = ""
        var pay_state: Int = 0
        var peach: Int = 0
        var update_time: String = ""

        class BuyerUser {
            var account: String = ""
            var head_portrait: String = ""
            var nick: String = ""
        }
    }

    /** 市场ID */
    fun setMarketId(marketId: String): ParticipateBiddingApi {
        this.market_id = marketId
        return this
    }

    /**
     * Stays empty until setMarketId is called; nothing in this class checks that it was set before
     * the request is used.
     */
    private var market_id: String = ""

    /** 桃子 */
    fun setPeach(peach: Int): ParticipateBiddingApi {
        this.peach = peach
        return this
    }

    private var peach: Int = 0
}
