/*
 * Describes a filtered query against market/GoodsMarketFilter/ and the shape of its reply. A
 * caller sets an optional filter type through a chainable setter, and the reply is read into Bean.
 * Bean holds a code, a message and a list of MarketItem, and each item nests its bids
 * (OrderAuction, each with a BuyerUser), its SKU entries and its seller. Every response class
 * keeps private snake_case fields and exposes them through getter methods. Some fields also have
 * camelCase read-only properties that call those same getters, so both forms return the same
 * value.
 */
package com.quavobex.taole.http.api.market

import com.hjq.http.config.IRequestApi

class GoodsMarketFilterApi : IRequestApi {

    // 获取接口地址
    override fun getApi(): String = "market/GoodsMarketFilter/"

    /** 筛选类型 */
    private var filter_type: String? = null

    // 设置筛选类型
    fun setFilterType(filterType: String?): GoodsMarketFilterApi {
        // Null is accepted and stored as is; returning this lets calls be chained.
        filter_type = filterType
        return this
    }

    // Bean类 - 对应整体响应结构
    class Bean {
        /**
         * code and msg have no setter. After construction they stay null unless something writes
         * them from outside this class's Kotlin API.
         */
        private var code: Int? = null
        private var msg: String? = null
        /**
         * The getter is renamed to data because the explicit getData() below already takes the JVM
         * name getData. data is the only public var in Bean, so a caller can replace the whole
         * list.
         */
        @get:JvmName("data") var data: List<MarketItem>? = null

        fun getCode(): Int? = code

        fun getMsg(): String? = msg

        fun getData(): List<MarketItem>? = data

        // MarketItem 类 - 对应 data 中的每个市场项目
        class MarketItem {
            /**
             * Only eight of the item's fields get this property form. The others, such as
             * description or total_price, are read only through their getX() methods.
             */
            val createTime: String? @JvmName("createTime") get() = getCreateTime()
            val fixedPrice: Double? @JvmName("fixedPrice") get() = getFixedPrice()
            val freeBidding: Double? @JvmName("freeBidding") get() = getFreeBidding()
            val id: String? @JvmName("id") get() = getId()
            val itemsNumber: Int? @JvmName("itemsNumber") get() = getItemsNumber()
            val marketState: Int? @JvmName("marketState") get() = getMarketState()
            val orderAuctions: List<OrderAuction>? @JvmName("orderAuctions") get() = getOrderAuctions()
            val sellerAccount: SellerAccount? @JvmName("sellerAccount") get() = getSellerAccount()

            /**
             * The field is spelled Id with a capital I, while the property is id; both id and
             * getId() read this field.
             */
            private var Id: String? = null
            private var bidder_num: Int? = null  // 竞拍人数
            /**
             * blind_box is typed as a String, not a Boolean, so callers must compare its text
             * rather than test it as a flag.
             */
            private var blind_box: String? = null    // 是否是盲盒订单
            private var create_time: String? = null  // 创建时间
            private var description: String? = null  // 描述
            private var expire_time: String? = null  // 过期时间
            private var fixed_price: Double? = null  // 一口价
            private var free_bidding: Double? = null // 自由加价金额
            private var img_path: String? = null     // 图片路径
            private var items_number: Int? = null        // 库存
            private var market_state: Int? = null       // 状态
            private var num: Int? = null             // 数量
            private var order_auctions: List<OrderAuction>? = null // 出价列表
            private var seller_account: SellerAccount? = null   // 卖家信息
            /**
             * sku is a public var whose getter is renamed to sku, so Java callers see both sku()
             * and getSku(). Kotlin callers may overwrite the list.
             */
            @get:JvmName("sku") var sku: List<SkuItem>? = null             // sku
            private var total_price: Double? = null  // 总价
            private var transaction_time: String? = null  // 交易时间
            private var transaction_type: String? = null  // 交易类型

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

            // OrderAuction 类 - 对应每个出价信息
            class OrderAuction {
                /**
                 * The pattern repeats one level down: nine read-only properties, one per field,
                 * each forwarding to its getter.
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
                private var auction_price: Double? = null  // 出价价格
                private var auction_state: Int? = null    // 出价状态
                private var auction_time: String? = null   // 出价时间
                private var auction_type: Int? = null  // 出价模式
                private var buyer_user: BuyerUser? = null  // 买家信息
                private var goods_market: String? = null   // 商品ID
                private var pay_state: Int? = null     // 付款状态
                private var update_time: String? = null      // 更新时间

                fun getId(): String? = Id

                fun getAuctionPrice(): Double? = auction_price

                fun getAuctionState(): Int? = auction_state

                fun getAuctionTime(): String? = auction_time

                fun getAuctionType(): Int? = auction_type

                fun getBuyerUser(): BuyerUser? = buyer_user

                fun getGoodsMarket(): String? = goods_market

                fun getPayState(): Int? = pay_state

                fun getUpdateTime(): String? = update_time

                // BuyerUser 类 - 对应 buyer_user 中的买家信息
                class BuyerUser {
                    val headPortrait: String? @JvmName("headPortrait") get() = getHeadPortrait()

                    /**
                     * account and nick are public vars with renamed getters, so account and
                     * getAccount() return the same field. head_portrait is private and read
                     * through headPortrait or getHeadPortrait().
                     */
                    @get:JvmName("account") var account: String? = null
                    private var head_portrait: String? = null
                    @get:JvmName("nick") var nick: String? = null

                    fun getAccount(): String? = account

                    fun getHeadPortrait(): String? = head_portrait

                    fun getNick(): String? = nick
                }
            }

            // SkuItem 类 - 对应每个sku(商品信息)
            class SkuItem {
                /**
                 * Only imgPath has a property form here. The commodity id and name are read
                 * through commodityId() and commodityName(), which lack the get prefix used
                 * elsewhere.
                 */
                val imgPath: List<String>? @JvmName("imgPath") get() = getImgPath()

                private var Id: String? = null
                private var commodity_Id: String? = null
                private var commodity_name: String? = null
                private var img_path: List<String>? = null
                @get:JvmName("num") var num: Int? = null

                // 下划线转驼峰
                fun commodityId(): String? = commodity_Id

                fun commodityName(): String? = commodity_name

                fun getId(): String? = Id

                fun getImgPath(): List<String>? = img_path

                fun getNum(): Int? = num

            }

            // SellerAccount 类 - 对应卖家信息
            class SellerAccount {
                /**
                 * SellerAccount has the same three fields and accessors as BuyerUser but is a
                 * separate type, so one cannot be passed where the other is expected.
                 */
                val headPortrait: String? @JvmName("headPortrait") get() = getHeadPortrait()

                @get:JvmName("account") var account: String? = null
                private var head_portrait: String? = null
                @get:JvmName("nick") var nick: String? = null

                fun getAccount(): String? = account

                fun getHeadPortrait(): String? = head_portrait

                fun getNick(): String? = nick
            }
        }
    }
}
