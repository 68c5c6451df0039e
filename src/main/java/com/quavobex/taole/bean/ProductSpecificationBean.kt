package com.quavobex.taole.bean

/**
 * One row of a product's specification table: a parameter name and its value (e.g. "颜色" / "红色").
 */
data class ProductSpecificationBean(
    val name: String,
    val value: String
)
