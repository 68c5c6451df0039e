/*
 * Describes one product category, with a selection flag that can change and a product count, and
 * can be sent through a Parcel. The private Parcel constructor reads the four values in the same
 * order writeToParcel writes them.
 */
package com.quavobex.taole.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 商品分类
 */
data class ProductCategory(
    val categoryId: String,
    val categoryName: String,
    var isSelected: Boolean = false, // 选中状态
    val productCount: Int = 0 // 该分类下的商品数量
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(categoryId)
        parcel.writeString(categoryName)
        // Because isSelected is a var, the parcel stores whatever the selection state is when it
        // is written.
        parcel.writeInt(if (isSelected) 1 else 0)
        parcel.writeInt(productCount)
    }

    companion object CREATOR : Parcelable.Creator<ProductCategory> {
        override fun createFromParcel(parcel: Parcel): ProductCategory {
            return ProductCategory(parcel)
        }

        override fun newArray(size: Int): Array<ProductCategory?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * 从Parcel创建对象
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readInt()
    )
}
