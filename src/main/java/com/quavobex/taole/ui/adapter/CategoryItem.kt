/*
 * Pairs a category name with a mutable selection flag that starts as false.
 */
package com.quavobex.taole.ui.adapter

data class CategoryItem(
    val name: String,
    var isSelected: Boolean = false,
)
