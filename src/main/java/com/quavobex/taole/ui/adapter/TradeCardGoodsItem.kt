package com.quavobex.taole.ui.adapter

/**
 * statusCode (the commodity state) 1 shows the presale label; any other value hides it. Callers
 * that pass only quality give it as the state.
 */
data class TradeCardGoodsItem(
    val id: String,
    val name: String,
    val imageUrl: String,
    val count: Int,
    val quality: Int = 0,
    val statusCode: Int = quality
)
