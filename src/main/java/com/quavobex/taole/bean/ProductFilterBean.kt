/*
 * Bundles the category list, an optional price range and a sort type for filtering. Nested objects
 * are written inline by calling their own writeToParcel and read back through their CREATOR, so
 * both sides must follow the same layout.
 */
package com.quavobex.taole.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 商品筛选参数
 */
data class ProductFilterBean(
    val categories: List<ProductCategory> = emptyList(), // 分类列表
    val priceRange: PriceRange? = null, // 价格区间
    val sortType: String = "default" // 排序类型
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The count written first tells createFromParcel how many category records follow; for
        // example, 2 is followed by two category records.
        parcel.writeInt(categories.size)
        categories.forEach { it.writeToParcel(parcel, flags) }
        // This 0 or 1 flag marks whether a price range follows, so the reader knows whether to
        // read one or leave it null.
        parcel.writeInt(if (priceRange == null) 0 else 1)
        priceRange?.writeToParcel(parcel, flags)
        parcel.writeString(sortType)
    }

    companion object CREATOR : Parcelable.Creator<ProductFilterBean> {
        override fun createFromParcel(parcel: Parcel): ProductFilterBean {
            val categoriesSize = parcel.readInt()
            val categories = ArrayList<ProductCategory>(categoriesSize)
            repeat(categoriesSize) {
                categories.add(ProductCategory.CREATOR.createFromParcel(parcel))
            }
            val priceRange = if (parcel.readInt() == 0) null else PriceRange.CREATOR.createFromParcel(parcel)
            val sortType = parcel.readString()!!
            return ProductFilterBean(categories, priceRange, sortType)
        }

        override fun newArray(size: Int): Array<ProductFilterBean?> {
            return arrayOfNulls(size)
        }
    }
}
