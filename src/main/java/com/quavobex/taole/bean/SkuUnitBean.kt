/*
 * Describes one purchasable SKU and turns its price and stock into display strings. hasStock
 * defaults from availableNum but may be passed separately, and the stock text checks hasStock
 * before the count.
 */
package com.quavobex.taole.bean

data class SkuUnitBean(
    val id: String, // SKU的唯一标识
    @get:JvmName("specification") val specification: String, // 规格值，如"分组"、"买+送"、"拆箱"
    val price: Double, // 价格
    val marketPrice: Double = 0.0, // 市场价格（原价，用于显示折扣）
    val availableNum: Int = 0, // 可用库存数量
    val hasStock: Boolean = availableNum > 0, // 库存状态，根据availableNum自动计算
    var isSelected: Boolean = false // 是否被选中
) {
    val formattedMarketPrice: String @JvmName("formattedMarketPrice") get() = getFormattedMarketPrice()
    val formattedPrice: String @JvmName("formattedPrice") get() = getFormattedPrice()
    val stockText: String @JvmName("stockText") get() = getStockText()
    fun getSpecification(): String = specification

    // 格式化价格显示
    fun getFormattedPrice(): String = "¥$price"
    
    // 格式化市场价格显示
    fun getFormattedMarketPrice(): String = if (marketPrice > 0 && marketPrice > price) "¥$marketPrice" else ""
    
    // 是否显示市场价格（只有当市场价格大于当前价格时才显示）
    fun shouldShowMarketPrice(): Boolean = marketPrice > 0 && marketPrice > price
    
    // 获取库存状态文本
    fun getStockText(): String {
        return when {
            !hasStock -> "缺货"
            // Reached only when hasStock is true; e.g. availableNum 3 gives "仅剩3件", while 6 falls
            // through to "有库存".
            availableNum <= 5 -> "仅剩${availableNum}件"
            else -> "有库存"
        }
    }
}
