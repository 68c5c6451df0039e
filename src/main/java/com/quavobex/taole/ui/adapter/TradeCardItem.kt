package com.quavobex.taole.ui.adapter

// 数据类
data class TradeCardItem(
    val id: String,
    val account: String,
    val username: String,
    val userAvatar: String,
    val publishTime: String,
    val participantCount: Int,
    val productImages: List<String>,
    val goodsList: List<TradeCardGoodsItem>,
    val productCount: Int,
    val startPrice: Int,
    val fixedPrice: Int,
    val market_state: Int,
    val statusText: String,
    val selectedTabIndex: Int = 0,
    val selectedStatusIndex: Int = 0,
    val order_auctions: List<OrderAuction> = emptyList()
) {
    /**
     * Built from the market list APIs: avatar is the seller's account, accountName the nickname,
     * supID the head portrait, date the publish time, goodsOwnedCount the item count,
     * goodsOwnedIcon the goods images, buyOutPrice the fixed price, tradingCount the participant
     * count, goodsStatus the market state, currentTab and currentStatus the selected tab and status.
     */
    constructor(
        goodsList: List<TradeCardGoodsItem>,
        id: String,
        avatar: String,
        accountName: String,
        supID: String,
        date: String,
        goodsOwnedCount: Int,
        goodsOwnedIcon: List<String>,
        startPrice: Int,
        buyOutPrice: Int,
        tradingCount: Int,
        goodsStatus: Int,
        statusText: String,
        currentTab: Int = 0,
        currentStatus: Int = 0,
        orderAuctions: List<OrderAuction> = emptyList()
    ) : this(
        id, avatar, accountName, supID, date, tradingCount, goodsOwnedIcon, goodsList, goodsOwnedCount,
        startPrice, buyOutPrice, goodsStatus, statusText, currentTab, currentStatus, orderAuctions
    )
}
