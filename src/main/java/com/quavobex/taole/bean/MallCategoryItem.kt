package com.quavobex.taole.bean

// 分类项数据类
data class MallCategoryItem(
    val id: Int = 0,
    val name: String = "",
    val iconResId: Int = 0,
    var isSelected: Boolean = false
)
