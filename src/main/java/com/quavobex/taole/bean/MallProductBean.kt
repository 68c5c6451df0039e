package com.quavobex.taole.bean

// 商品数据类
data class MallProductBean(
    val id: Int = 0,
    val title: String = "",
    val imageUrl: String = "",
    val price: Double = 0.0,
    val originalPrice: Double = 0.0,
    val stock: Int = 0,
    val sales: Int = 0,
    val detailUrl: String = "",
    val categoryId: Int = 0,
    val isNew: Boolean = false,
    val isPreSale: Boolean = false,
    val tags: List<String> = emptyList()
)
