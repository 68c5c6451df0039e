/*
 * Holds one product specification's stock counts, prices, images and raw spec string, and derives
 * display values from them. The spec string is read as JSON once single quotes become double
 * quotes; the spec text joins the parsed values, and the stock label is chosen from available_num.
 */
package com.quavobex.taole.bean

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 商品规格数据类
 */
data class ProductSkuBean(
    val id: String = "",
    val activity: List<String> = emptyList(),
    val available_num: Int = 0,
    val blindbox_lockin_num: Int = 0,
    val blindbox_num: Int = 0,
    val goods_lockin_num: Int = 0,
    val img_path: List<String> = emptyList(),
    val lottery_draw: List<String> = emptyList(),
    val market_price: Double = 0.0,
    val price: Double = 0.0,
    val specification: String = "",
    val state: Int = 0,
    val total_num: Int = 0
) {
    /**
     * Property forms of the getters below, recomputed on every read.
     */
    val firstImageUrl: String @JvmName("firstImageUrl") get() = getFirstImageUrl()
    val formattedPrice: Double @JvmName("formattedPrice") get() = getFormattedPrice()

    // ProductDetailDialog's name for price.
    constructor(id: String, available_num: Int, img_path: List<String>, sell_price: Double, specification: String) :
        this(id = id, available_num = available_num, img_path = img_path, price = sell_price, specification = specification)

    fun getFirstImageUrl(): String {
        // An empty image list yields an empty string; only the first path is trimmed.
        return img_path.firstOrNull()?.trim() ?: ""
    }

    fun getFormattedPrice(): Double {
        return price
    }

    fun hasStock(): Boolean {
        return available_num > 0
    }

    fun isInStock(): Boolean {
        return hasStock()
    }

    fun getSpecificationMap(): Map<String, String> {
        return try {
            // Turns a spec such as {'color':'red'} into parseable JSON.
            val formattedSpec = specification.replace("'", "\"")
            val type = object : TypeToken<Map<String, String>>() {}.type
            // A JSON null result or any parse exception gives an empty map instead of failing.
            Gson().fromJson<Map<String, String>>(formattedSpec, type) ?: emptyMap()
        } catch (e: Exception) {
            emptyMap()
        }
    }

    fun getSpecificationText(): String {
        return getSpecificationMap().values.joinToString(" ")
    }

    fun getStockStatusText(): String {
        return when {
            available_num <= 0 -> "缺货"
            // Ten gives "仅剩10件", eleven falls through to "现货11件", and zero or below shows out of
            // stock.
            available_num <= 10 -> "仅剩${available_num}件"
            else -> "现货${available_num}件"
        }
    }
}
