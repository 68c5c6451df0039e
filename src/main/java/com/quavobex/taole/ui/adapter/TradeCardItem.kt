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
)
