/*
 * Collects the seller, buyer, market id, auction type and peach amount for a
 * market/TransferAccounts/ request. Each value has a setter that returns this, so calls can chain
 * in any order, and each has a matching getter. The Bean has no members, so the reply yields
 * nothing to read.
 */
package com.quavobex.taole.http.api.market

import com.hjq.http.config.IRequestApi

class TransferAccountsApi : IRequestApi {
    override fun getApi(): String {
        return "market/TransferAccounts/"
    }

    private var seller_user_account: String = ""
    fun setSellerUserAccount(sellerUserAccount: String): TransferAccountsApi {
        this.seller_user_account = sellerUserAccount
        return this
    }

    private var buyer_user_account: String = ""
    fun setBuyerUserAccount(buyerUserAccount: String): TransferAccountsApi {
        this.buyer_user_account = buyerUserAccount
        return this
    }

    /**
     * The field is spelled market_Id, with a capital I, unlike market_id in RefuseBiddingApi;
     * renaming it changes the field name this request holds.
     */
    private var market_Id: String = ""
    fun setMarketId(marketId: String): TransferAccountsApi {
        this.market_Id = marketId
        return this
    }

    /**
     * auction_type and transaction_peach start at 1, not 0, so a value whose setter is never
     * called reads back as 1.
     */
    private var auction_type: Int = 1
    fun setAuctionType(auctionType: Int): TransferAccountsApi {
        this.auction_type = auctionType
        return this
    }

    private var transaction_peach: Int = 1
    fun setTransactionPeach(transactionPeach: Int): TransferAccountsApi {
        this.transaction_peach = transactionPeach
        return this
    }

    fun getSellerUserAccount(): String {
        return seller_user_account
    }

    fun getBuyerUserAccount(): String {
        return buyer_user_account
    }

    fun getMarketId(): String {
        return market_Id
    }

    fun getAuctionType(): Int {
        return auction_type
    }

    fun getTransactionPeach(): Int {
        return transaction_peach
    }

    class Bean
}
