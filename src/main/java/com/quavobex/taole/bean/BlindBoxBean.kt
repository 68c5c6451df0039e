/*
 * Blind box data with helpers: currentCount against totalCount decides stock, while remainingCount
 * alone drives the remaining check and progress text.
 */
package com.quavobex.taole.bean

data class BlindBoxBean(
    var id: String = "",
    var name: String = "",
    var price: Double = 0.0,
    var image: String = "",
    var description: String = "",
    var type: String = "",
    var remainingCount: Int = 0,
    var totalCount: Int = 0,
    var currentCount: Int = 0,
    var isSoldOut: Boolean = false,
    var seriesName: String = "",
    var rarity: String = "",
    var isSelectable: Boolean = true
) {
    
    fun getFormattedPrice(): String {
        // Rounds to one decimal using the default locale, so 29.99 shows as ¥30.0.
        return "¥${String.format("%.1f", price)}"
    }

    fun hasStock(): Boolean {

        // All three conditions must hold, and a totalCount of 0 never has stock.
        return currentCount<totalCount && !isSoldOut && isSelectable
    }
    
    fun hasRemaining(): Boolean {
        return remainingCount > 0
    }
    
    fun getProgressText(): String {
        val total = totalCount
        val remaining = remainingCount
        // The drawn count is total minus remaining, so totalCount 10 and remainingCount 3 give
        // 7/10.
        return "已抽取 ${total - remaining}/${total}"
    }

    fun getCountText(): String {
        return "$currentCount/$totalCount"
    }
}
