package com.quavobex.taole.bean

/**
 * 订单状态Bean类
 */
data class OrderStatusBean(
    val id: Int,
    val name: String,
    val status: Int
)
