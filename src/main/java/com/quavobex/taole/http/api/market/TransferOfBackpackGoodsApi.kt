/*
 * Collects the seller, buyer, market id and auction type for a market/TransferOfBackpackGoods/
 * request, each with a chaining setter and a getter. It matches TransferAccountsApi without the
 * transaction_peach value, and its Bean likewise has no members.
 */
package com.quavobex.taole.http.api.market

import com.hjq.http.config.IRequestApi

class TransferOfBackpackGoodsApi : IRequestApi {
    override fun getApi(): String {
        return "market/TransferOfBackpackGoods/"
    }

    private var seller_user_account: String = ""
    /**
     * The parameters share the field names, so this.seller_user_account is needed to reach the
     * field; a bare name would refer to the parameter.
     */
    fun setSellerUserAccount(seller_user_account: String): TransferOfBackpackGoodsApi {
        this.seller_user_account = seller_user_account
        return this
    }

    fun getSellerUserAccount(): String {
        return seller_user_account
    }

    private var buyer_user_account: String = ""
    fun setBuyerUserAccount(buyer_user_account: String): TransferOfBackpackGoodsApi {
        this.buyer_user_account = buyer_user_account
        return this
    }

    fun getBuyerUserAccount(): String {
        return buyer_user_account
    }

    private var market_Id: String = ""
    fun setMarketId(market_Id: String): TransferOfBackpackGoodsApi {
        this.market_Id = market_Id
        return this
    }

    fun getMarketId(): String {
        return market_Id
    }

    /**
     * Defaults to 1 when setAuctionType is never called, the same as in TransferAccountsApi.
     */
    private var auction_type: Int = 1
    fun setAuctionType(auction_type: Int): TransferOfBackpackGoodsApi {
        this.auction_type = auction_type
        return this
    }

    fun getAuctionType(): Int {
        return auction_type
    }

    class Bean
}
