package com.quavobex.taole.ui.adapter

/**
 * commodityState 1 shows the presale label; any other value hides it.
 */
data class TradeCardGoodsItem(
    val id: String,
    val name: String,
    val imageUrl: String,
    val quantity: Int,
    val commodityState: Int
)
