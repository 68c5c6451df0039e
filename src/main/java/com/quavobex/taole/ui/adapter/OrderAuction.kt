package com.quavobex.taole.ui.adapter

/**
 * 拍卖订单信息
 */
data class OrderAuction (
    // 订单id
    val id: String,
    // 拍卖出价
    val auctionPrice: Double,
    // 拍卖状态
    val auctionState: Int,
    // 拍卖时间
    val auctionTime: String,
    // 拍卖商品类型
    val auctionType: Int,
    // 买家账号
    val buyerAccount: String,
    // 买家昵称
    val buyerNick: String,
    // 买家头像
    val buyerHead: String,
    val goodsMarket: String,
    // 支付状态
    val payState: Int,
    // 更新时间
    val updateTime: String,
    // 虚拟货币
    val virtualCurrency:Int = 0
) {
}
