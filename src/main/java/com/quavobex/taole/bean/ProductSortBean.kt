package com.quavobex.taole.bean

/**
 * 商品列表排序项
 */
data class ProductSortBean(
    val sortId: Int,
    val title: String,
    var isSelected: Boolean = false,
    val iconResId: Int? = null
)
