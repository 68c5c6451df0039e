/*
 * Describes the request that lists goods on the market: item count, fixed price, free-bidding
 * price and goods list each live in a private nullable field, reachable through both a Kotlin
 * property and a chained setter. Bean reads the reply's code, msg and data, with Data exposing the
 * new market id. Every parameter starts as null, and nothing here checks which ones were set.
 */
package com.quavobex.taole.http.api.market

import com.hjq.http.config.IRequestApi

/**
 * 发布商品到市场接口
 */
class PublishGoods2MarketApi : IRequestApi {
    var fixedPrice: Double?
        @JvmName("fixedPrice") get() = fixed_price
        @JvmName("fixedPrice") set(value) { fixed_price = value }
    var freeBidding: Double?
        @JvmName("freeBidding") get() = free_bidding
        @JvmName("freeBidding") set(value) { free_bidding = value }
    var goodsList: List<PublishGoods2MarketApi.GoodsItem>?
        @JvmName("goodsList") get() = goods_list
        @JvmName("goodsList") set(value) { goods_list = value }
    var itemsNumber: Int?
        @JvmName("itemsNumber") get() = items_number
        @JvmName("itemsNumber") set(value) { items_number = value }

    override fun getApi(): String = "market/PublishGoods2Market/"

    /**
     * The private setters let only Bean itself write these values, so outside code can only read a
     * reply.
     */
    class Bean {
        var code: Int? = null
            private set
        var msg: String? = null
            private set
        var data: Data? = null
            private set

        class Data {
            /**
             * The getter is renamed because its default JVM name would repeat the signature of the
             * explicit getMarketId below.
             */
            val marketId: String? @JvmName("marketId") get() = getMarketId()

            private var market_id: String? = null

            fun getMarketId(): String? = market_id
        }
    }

    /** 寄售商品数量 */
    fun setItemsNumber(itemsNumber: Int?): PublishGoods2MarketApi {
        this.items_number = itemsNumber
        return this
    }

    private var items_number: Int? = null

    /** 一口价 */
    fun setFixedPrice(fixedPrice: Double?): PublishGoods2MarketApi {
        this.fixed_price = fixedPrice
        return this
    }

    private var fixed_price: Double? = null

    /** 商品列表 */
    fun setGoodsList(goodsList: List<PublishGoods2MarketApi.GoodsItem>?): PublishGoods2MarketApi {
        this.goods_list = goodsList
        return this
    }

    /**
     * Each GoodsItem pairs a SKU id and a chosen quantity with an odList of strings; the caller's
     * list reference is stored as passed, without a copy.
     */
    private var goods_list: List<PublishGoods2MarketApi.GoodsItem>? = null

    /** 自由竞价 */
    fun setFreeBidding(freeBidding: Double?): PublishGoods2MarketApi {
        this.free_bidding = freeBidding
        return this
    }

    private var free_bidding: Double? = null

    /**
     * 商品项数据类
     */
    data class GoodsItem(
        val sku_id: String,           // 商品SKU ID
        val goods_number: Int,        // 选择数量
        val odList: List<String>
    )
}
