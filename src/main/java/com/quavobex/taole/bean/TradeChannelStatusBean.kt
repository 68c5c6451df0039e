/*
 * Carries the id, name and integer status of one trade channel as a value holder.
 */
package com.quavobex.taole.bean

data class TradeChannelStatusBean(
    val id: Int,
    val name: String,
    val status: Int
)
