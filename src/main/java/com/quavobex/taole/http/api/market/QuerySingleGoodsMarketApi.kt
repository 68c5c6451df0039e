/*
 * Describes a request for one goods market entry. The request carries a market id set through a
 * chainable setter, and getApi supplies the relative path. The nested data classes model the
 * reply: a listing holds its seller, its SKU items and a list of auction bids, and each bid names
 * its buyer.
 */
package com.quavobex.taole.http.api.market

import com.hjq.http.config.IRequestApi

class QuerySingleGoodsMarketApi : IRequestApi {
    /**
     * Starts empty, so a request built without setMarketId carries an empty id.
     */
    private var market_id:String = ""


    fun setMarketId(marketId:String):QuerySingleGoodsMarketApi{
        market_id = marketId
        return this
    }


    data class Bean(
        val Id: String,
        val bidder_num: Int,
        val blind_box: String,
        val create_time: String,
        val description: String?,
        val expire_time: String,
        val fixed_price: Double,
        val free_bidding: Double,
        val img_path: String?,
        val items_number: Int,
        val market_state: Int,
        val num: Int,
        val order_auctions: List<OrderAuction>,
        val seller_account: SellerAccount,
        val sku: List<SkuItem>,
        val total_price: Double,
        val transaction_time: String?,
        val transaction_type: String?
    )

    data class OrderAuction(
        val Id: String,
        val auction_price: Double,
        val auction_state: Int,
        val auction_time: String,
        val auction_type: Int,
        val buyer_user: BuyerUser,
        val goods_market: String,
        val pay_state: Int,
        val update_time: String,
        val virtual_currency: Int
    ) {
        /**
         * The getter is renamed for the JVM because otherwise it and the getter generated for Id
         * would both be getId and clash.
         */
        val id: String @JvmName("id") get() = Id
    }

    data class SellerAccount(
        val account: String,
        val head_portrait: String,
        val nick: String
    )

    data class SkuItem(
        val Id: String,
        val commodity_Id: String,
        val commodity_name: String,
        val img_path: List<String>,
        val num: Int
    )

    data class BuyerUser(
        val account: String,
        val head_portrait: String,
        val nick: String
    )

    override fun getApi(): String {
        return "market/QuerySingleGoodsMarket/"
    }
}
