/*
 * Describes a query request whose reply is a list of market listings, each with its seller
 * account, SKU items and OrderAuction bids, and a BuyerUser on each bid. An optional state value
 * is stored through setState. The reply classes keep snake_case private fields and expose them
 * through explicit getX methods, and some fields also get a read-only camelCase property. Each
 * such property carries @JvmName because its default JVM getter would repeat a getX method that is
 * already declared.
 */
package com.quavobex.taole.http.api.market

import com.hjq.http.config.IRequestApi

/**
 * 查询参与竞拍列表接口
 */
class QueryParticipateBiddingApi : IRequestApi {

    override fun getApi(): String = "market/QueryParticipateBidding/"

    /**
     * Subclassing ArrayList with a concrete element type records ParticipateItem in the class's
     * generic superclass, so reflection on Bean can recover the element type without a separate
     * type token.
     */
    class Bean : ArrayList<ParticipateItem>()

    /** 参与竞拍项数据类 */
    class ParticipateItem {
        /**
         * Only eight of the eighteen fields get a camelCase property; the rest, such as bidder_num
         * or total_price, can be read only through their getX methods, and every property just
         * forwards to the matching getX.
         */
        val createTime: String? @JvmName("createTime") get() = getCreateTime()
        val fixedPrice: Double? @JvmName("fixedPrice") get() = getFixedPrice()
        val freeBidding: Double? @JvmName("freeBidding") get() = getFreeBidding()
        val id: String? @JvmName("id") get() = getId()
        val itemsNumber: Int? @JvmName("itemsNumber") get() = getItemsNumber()
        val marketState: Int? @JvmName("marketState") get() = getMarketState()
        val orderAuctions: List<OrderAuction>? @JvmName("orderAuctions") get() = getOrderAuctions()
        val sellerAccount: SellerAccount? @JvmName("sellerAccount") get() = getSellerAccount()

        private var Id: String? = null                  // 主键
        private var bidder_num: Int? = null
        private var blind_box: String? = null
        private var create_time: String? = null
        private var description: String? = null
        private var expire_time: String? = null
        private var fixed_price: Double? = null
        private var free_bidding: Double? = null
        private var img_path: String? = null
        private var items_number: Int? = null
        private var market_state: Int? = null
        private var num: Int? = null
        /**
         * Holds this listing's bids; it stays null, not empty, when no value is ever written.
         */
        private var order_auctions: List<OrderAuction>? = null
        private var seller_account: SellerAccount? = null
        /**
         * Unlike its neighbours, sku is public and mutable; its getter is renamed to sku so it
         * does not collide with getSku below, while its setter keeps the default name setSku.
         */
        @get:JvmName("sku") var sku: List<SkuItem>? = null
        private var total_price: Double? = null
        private var transaction_time: String? = null
        private var transaction_type: String? = null

        fun getId(): String? = Id
        fun getBidderNum(): Int? = bidder_num
        fun getBlindBox(): String? = blind_box
        fun getCreateTime(): String? = create_time
        fun getDescription(): String? = description
        fun getExpireTime(): String? = expire_time
        fun getFixedPrice(): Double? = fixed_price
        fun getFreeBidding(): Double? = free_bidding
        fun getImgPath(): String? = img_path
        fun getItemsNumber(): Int? = items_number
        fun getMarketState(): Int? = market_state
        fun getNum(): Int? = num
        fun getOrderAuctions(): List<OrderAuction>? = order_auctions
        fun getSellerAccount(): SellerAccount? = seller_account
        fun getSku(): List<SkuItem>? = sku
        fun getTotalPrice(): Double? = total_price
        fun getTransactionTime(): String? = transaction_time
        fun getTransactionType(): String? = transaction_type
    }

    /** 订单竞拍数据类 */
    class OrderAuction {
        val auctionPrice: Double? @JvmName("auctionPrice") get() = getAuctionPrice()
        val auctionState: Int? @JvmName("auctionState") get() = getAuctionState()
        val auctionTime: String? @JvmName("auctionTime") get() = getAuctionTime()
        val auctionType: Int? @JvmName("auctionType") get() = getAuctionType()
        val buyerUser: BuyerUser? @JvmName("buyerUser") get() = getBuyerUser()
        val goodsMarket: String? @JvmName("goodsMarket") get() = getGoodsMarket()
        val id: String? @JvmName("id") get() = getId()
        val payState: Int? @JvmName("payState") get() = getPayState()
        val updateTime: String? @JvmName("updateTime") get() = getUpdateTime()

        /**
         * These are the same keys as ParticipateBiddingApi.Bean, but here every field is nullable
         * and starts as null.
         */
        private var Id: String? = null
        private var auction_price: Double? = null
        private var auction_state: Int? = null
        private var auction_time: String? = null
        private var auction_type: Int? = null
        private var buyer_user: BuyerUser? = null
        private var goods_market: String? = null
        private var pay_state: Int? = null
        private var update_time: String? = null
        /**
         * virtual_currency is the one field of this class with a getX method but no camelCase
         * property.
         */
        private var virtual_currency: Int? = null    // 虚拟币

        fun getId(): String? = Id
        fun getAuctionPrice(): Double? = auction_price
        fun getAuctionState(): Int? = auction_state
        fun getAuctionTime(): String? = auction_time
        fun getAuctionType(): Int? = auction_type
        fun getBuyerUser(): BuyerUser? = buyer_user
        fun getGoodsMarket(): String? = goods_market
        fun getPayState(): Int? = pay_state
        fun getUpdateTime(): String? = update_time
        fun getVirtualCurrency(): Int? = virtual_currency
    }

    /** 买家用户数据类 */
    class BuyerUser {
        /**
         * BuyerUser and SellerAccount have identical fields and accessors; account and nick are
         * public vars whose getters are renamed so that the explicit getAccount and getNick don't
         * clash, which leaves two ways to read each value.
         */
        val headPortrait: String? @JvmName("headPortrait") get() = getHeadPortrait()

        @get:JvmName("account") var account: String? = null
        private var head_portrait: String? = null
        @get:JvmName("nick") var nick: String? = null

        fun getAccount(): String? = account
        fun getHeadPortrait(): String? = head_portrait
        fun getNick(): String? = nick
    }

    /** 卖家账户数据类 */
    class SellerAccount {
        val headPortrait: String? @JvmName("headPortrait") get() = getHeadPortrait()

        @get:JvmName("account") var account: String? = null
        private var head_portrait: String? = null
        @get:JvmName("nick") var nick: String? = null

        fun getAccount(): String? = account
        fun getHeadPortrait(): String? = head_portrait
        fun getNick(): String? = nick
    }

    /** SKU商品数据类 */
    class SkuItem {
        val commodityId: String? @JvmName("commodityId") get() = getCommodityId()
        val imgPath: List<String>? @JvmName("imgPath") get() = getImgPath()

        private var Id: String? = null
        private var commodity_Id: String? = null
        /**
         * Here img_path is a list of strings, while ParticipateItem's img_path is a single string.
         */
        private var img_path: List<String>? = null
        @get:JvmName("num") var num: Int? = null                     // 数量

        fun getCommodityId(): String? = commodity_Id
        fun getId(): String? = Id
        fun getImgPath(): List<String>? = img_path
        fun getNum(): Int? = num
    }

    /**
     * Null until setState is called, and setState(null) puts it back to null.
     */
    private var state: Int? = null
    /** 参与竞拍状态参数 */
    fun setState(state: Int?): QueryParticipateBiddingApi {
        this.state = state
        return this
    }
}
