/*
 * Builds a query for market/MarketReleaseQuery/, filtered by an optional market state. The reply
 * is a list itself: Bean extends ArrayList<ReleaseItem> and adds nothing. Each ReleaseItem carries
 * listing details, a mutable list of OrderAuction bids with their BuyerUser, a SellerAccount and a
 * mutable list of SkuItem. The response types sit side by side inside the Api class rather than
 * nested in one another. Each pairs private snake_case fields with getter methods, and some also
 * offer camelCase properties that forward to those getters.
 */
package com.quavobex.taole.http.api.market

import com.hjq.http.config.IRequestApi

class MarketReleaseQueryApi : IRequestApi {

    // 接口路径
    override fun getApi(): String = "market/MarketReleaseQuery/"

    // 参数1: 市场状态
    private var market_state: Int? = null

    /**
     * apply returns this instance, so the setter chains. Passing null clears a state set earlier.
     */
    fun setMarketState(marketState: Int?): MarketReleaseQueryApi = apply { this.market_state = marketState }

    // 响应数据类
    class Bean : ArrayList<ReleaseItem>()

    class ReleaseItem {
        val createTime: String? @JvmName("createTime") get() = getCreateTime()
        val fixedPrice: Double? @JvmName("fixedPrice") get() = getFixedPrice()
        val freeBidding: Double? @JvmName("freeBidding") get() = getFreeBidding()
        val id: String? @JvmName("id") get() = getId()
        val itemsNumber: Int? @JvmName("itemsNumber") get() = getItemsNumber()
        val marketState: Int? @JvmName("marketState") get() = getMarketState()
        /**
         * getOrderAuctions() hands back the stored MutableList itself. Any change a caller makes
         * to it shows up in this item.
         */
        val orderAuctions: MutableList<OrderAuction>? @JvmName("orderAuctions") get() = getOrderAuctions()
        val sellerAccount: SellerAccount? @JvmName("sellerAccount") get() = getSellerAccount()

        // 基本信息
        private var Id: String? = null
        private var bidder_num: Int? = null    // 竞拍人数
        private var blind_box: String? = null  // 是否是盲盒订单
        private var create_time: String? = null    // 创建时间
        private var description: String? = null    // 描述
        private var expire_time: String? = null    // 过期时间
        private var fixed_price: Double? = null// 一口价
        private var free_bidding: Double? = null    // 自由加价
        private var img_path: String? = null  // 封面图
        private var items_number: Int? = null  // 库存
        private var market_state: Int? = null  // 状态
        private var num: Int? = null           // 数量
        private var total_price: Double? = null    // 总价
        private var transaction_time: String? = null   // 交易时间
        /**
         * transaction_type is a String here, while auction_type on OrderAuction is an Int.
         */
        private var transaction_type: String? = null

        // 拍卖信息
        private var order_auctions: MutableList<OrderAuction>? = null
        /**
         * seller_account is private with only a getter. sku below is a public var, so it alone can
         * be replaced from outside.
         */
        private var seller_account: SellerAccount? = null
        @get:JvmName("sku") var sku: MutableList<SkuItem>? = null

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

        fun getOrderAuctions(): MutableList<OrderAuction>? = order_auctions

        fun getSellerAccount(): SellerAccount? = seller_account

        fun getSku(): MutableList<SkuItem>? = sku

        fun getTotalPrice(): Double? = total_price

        fun getTransactionTime(): String? = transaction_time

        fun getTransactionType(): String? = transaction_type

    }

    // 订单信息
    class OrderAuction {
        /**
         * Nine properties, one per field, each forwarding to its getter. The Id field is read by
         * both id and getId().
         */
        val auctionPrice: Double? @JvmName("auctionPrice") get() = getAuctionPrice()
        val auctionState: Int? @JvmName("auctionState") get() = getAuctionState()
        val auctionTime: String? @JvmName("auctionTime") get() = getAuctionTime()
        val auctionType: Int? @JvmName("auctionType") get() = getAuctionType()
        val buyerUser: BuyerUser? @JvmName("buyerUser") get() = getBuyerUser()
        val goodsMarket: String? @JvmName("goodsMarket") get() = getGoodsMarket()
        val id: String? @JvmName("id") get() = getId()
        val payState: Int? @JvmName("payState") get() = getPayState()
        val updateTime: String? @JvmName("updateTime") get() = getUpdateTime()

        private var Id: String? = null
        private var auction_price: Double? = null  // 拍卖价格
        private var auction_state: Int? = null // 竞拍状态
        private var auction_time: String? = null   // 拍卖时间
        private var auction_type: Int? = null  // 竞拍类型
        private var buyer_user: BuyerUser? = null    // 买家用户信息
        private var goods_market: String? = null   // 商品市场信息
        private var pay_state: Int? = null    // 支付状态
        private var update_time: String? = null   // 更新时间

        fun getId(): String? = Id

        fun getAuctionPrice(): Double? = auction_price

        fun getAuctionState(): Int? = auction_state

        fun getAuctionTime(): String? = auction_time

        fun getAuctionType(): Int? = auction_type

        fun getBuyerUser(): BuyerUser? = buyer_user

        fun getGoodsMarket(): String? = goods_market

        fun getPayState(): Int? = pay_state

        fun getUpdateTime(): String? = update_time
    }

    // 买家用户信息
    class BuyerUser {
        val headPortrait: String? @JvmName("headPortrait") get() = getHeadPortrait()

        /**
         * account and nick are public vars with getters renamed to account and nick, so
         * getAccount() and getNick() return the same fields. head_portrait stays private.
         */
        @get:JvmName("account") var account: String? = null
        private var head_portrait: String? = null
        @get:JvmName("nick") var nick: String? = null

        fun getAccount(): String? = account

        fun getHeadPortrait(): String? = head_portrait

        fun getNick(): String? = nick
    }

    // 卖家账户信息
    class SellerAccount {
        /**
         * This type has the same members as BuyerUser but is separate, so a SellerAccount cannot
         * be used where a BuyerUser is expected.
         */
        val headPortrait: String? @JvmName("headPortrait") get() = getHeadPortrait()

        @get:JvmName("account") var account: String? = null
        private var head_portrait: String? = null
        @get:JvmName("nick") var nick: String? = null

        fun getAccount(): String? = account

        fun getHeadPortrait(): String? = head_portrait

        fun getNick(): String? = nick
    }

    // 上架商品的信息
    class SkuItem {
        /**
         * Both properties forward to the getters below. imgPath returns the stored mutable list
         * itself, so edits through it change this SkuItem.
         */
        val commodityId: String? @JvmName("commodityId") get() = getCommodityId()
        val imgPath: MutableList<String>? @JvmName("imgPath") get() = getImgPath()

        private var Id: String? = null
        private var commodity_Id: String? = null  // 商品ID
        private var img_path: MutableList<String>? = null  // 图片列表
        /**
         * num is a public var with its getter renamed to num, so the getNum() below reads the same
         * field.
         */
        @get:JvmName("num") var num: Int? = null

        fun getCommodityId(): String? = commodity_Id

        fun getId(): String? = Id

        fun getImgPath(): MutableList<String>? = img_path

        fun getNum(): Int? = num
    }

}
