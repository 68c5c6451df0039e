/*
 * Holds one product's detail data, with empty or zero defaults, and derives display strings from
 * it. Prices gain a ¥ prefix, stock becomes a status label, and pre-sale becomes a delivery
 * notice. The helper functions read only the bean's own fields and keep no state.
 */
package com.quavobex.taole.http.model

data class ProductDetailBean(
    val id: String = "",
    val name: String = "",
    val price: String = "",
    val originalPrice: String = "",
    val imageUrl: String = "",
    val imageUrls: List<String> = emptyList(),
    val brand: String = "",
    val spec: String = "",
    val description: String = "",
    val descriptionImageUrl: String = "",
    val features: List<ProductFeature> = emptyList(),
    val guarantee: ProductGuarantee = ProductGuarantee(),
    val stock: Int = 0,
    val isPreSale: Boolean = false,
    val deliveryTime: String = "",
    val categoryId: String = ""
) {
    data class ProductFeature(
        val id: String = "",
        val title: String = "",
        val description: String = ""
    )

    data class ProductGuarantee(
        val purchaseNotice: String = "",
        val service: String = "",
        val afterSaleRule: String = ""
    )

    // 格式化价格（添加¥符号）
    fun getFormattedPrice(): String {
        /**
         * A price that already starts with ¥ is returned unchanged, and an empty price yields "¥"
         * alone.
         */
        return if (price.startsWith("¥")) price else "¥$price"
    }

    // 格式化原价（添加¥符号）
    fun getFormattedOriginalPrice(): String {
        return if (originalPrice.isEmpty()) ""
        else if (originalPrice.startsWith("¥")) originalPrice else "¥$originalPrice"
    }

    // 是否有原价（判断是否打折）
    fun hasOriginalPrice(): Boolean {
        // The check compares raw strings, so "¥10" and "10" count as different prices.
        return originalPrice.isNotEmpty() && originalPrice != price
    }

    // 获取库存状态文本
    fun getStockStatusText(): String {
        // A stock of 0 or below takes the first branch, 1 to 9 shows the exact count, and 10 or
        // more gives the general text.
        return when {
            stock <= 0 -> "暂无库存"
            stock < 10 -> "仅剩${stock}件"
            else -> "有库存"
        }
    }

    // 是否有库存
    fun hasStock(): Boolean {
        return stock > 0
    }

    // 获取预售状态文本
    fun getPreSaleText(): String {
        // A pre-sale item with an empty deliveryTime returns an empty string, just like a normal
        // item.
        return if (isPreSale && deliveryTime.isNotEmpty()) {
            "预售商品/预计${deliveryTime}发货"
        } else {
            ""
        }
    }
}
