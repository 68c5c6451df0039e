package com.quavobex.taole.bean

/**
 * 订单类型Bean类
 */
data class OrderTypeBean(
    val id: Int,
    val name: String,
    val type: Int
)
