/*
 * Holds one product's fields with defaults, offers display helpers for price and stock, and turns
 * the product into and back from a Parcel. The Parcel constructor must read values in exactly the
 * order writeToParcel writes them, or every later field is read from the wrong slot.
 */
package com.quavobex.taole.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 产品数据类
 */
data class ProductBean(
    val id: String = "", // 产品ID
    val name: String = "", // 产品名称
    val imageUrl: String = "", // 产品图片URL
    val price: Double = 0.0, // 当前价格
    val originalPrice: Double = 0.0, // 原价
    val tag: List<String>? = null, // 标签
    val stock: Int = 0, // 库存数量
    val sales: Int = 0, // 销量
    val categoryId: String = "", // 所属分类ID
    val isNew: Boolean = false, // 是否新品
    val isPreSale: Boolean = false, // 是否预售
    val specification: String = "" // 规格说明
) : Parcelable {

    /**
     * 获取格式化的价格显示
     */
    fun getFormattedPrice(): String {
        // "%.0f" drops all decimals by rounding, so a price of 19.4 is shown as "¥19".
        return "¥${String.format("%.0f", price)}"
    }

    /**
     * 获取格式化的原价显示
     */
    fun getFormattedOriginalPrice(): String {
        // Returns an empty string when originalPrice is zero or negative, so callers get no text
        // to show.
        return if (originalPrice > 0) "¥${String.format("%.0f", originalPrice)}" else ""
    }

    /**
     * 是否有原价（用于显示划线价）
     */
    fun hasOriginalPrice(): Boolean {
        // Both checks are needed: with price 99 and originalPrice 99 this is false, so no
        // struck-through price appears.
        return originalPrice > 0 && originalPrice > price
    }

    /**
     * 是否有库存
     */
    fun hasStock(): Boolean {
        return stock > 0
    }

    /**
     * 获取库存状态文本
     */
    fun getStockStatusText(): String {
        return when {
            // Negative stock also falls into this branch.
            stock <= 0 -> "暂无库存"
            // Stock from 1 to 9 shows the count, such as 3 giving "仅剩3件"; 10 and above go to the
            // else branch.
            stock < 10 -> "仅剩${stock}件"
            else -> "有库存"
        }
    }

    // Parcelable实现
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.createStringArrayList(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readString()!!
    )

    /**
     * Field order here must match the Parcel constructor above.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(imageUrl)
        parcel.writeDouble(price)
        parcel.writeDouble(originalPrice)
        // A null tag list comes back as null, because createStringArrayList reads the null marker
        // that writeStringList writes.
        parcel.writeStringList(tag)
        parcel.writeInt(stock)
        parcel.writeInt(sales)
        parcel.writeString(categoryId)
        // Booleans are stored as 1 or 0, and the reader treats any nonzero value as true.
        parcel.writeInt(if (isNew) 1 else 0)
        parcel.writeInt(if (isPreSale) 1 else 0)
        parcel.writeString(specification)
    }

    override fun describeContents(): Int = 0

    /**
     * Android looks up the Parcelable creator by the name CREATOR, so the companion object must
     * keep that name.
     */
    companion object CREATOR : Parcelable.Creator<ProductBean> {
        override fun createFromParcel(parcel: Parcel): ProductBean = ProductBean(parcel)
        override fun newArray(size: Int): Array<ProductBean?> = arrayOfNulls(size)
    }
}
