/*
 * Holds one shopping-cart line item and passes it between Android components as a Parcelable.
 * writeToParcel writes the fields in a fixed order, and Creator.createFromParcel reads them back
 * in that same order into the primary constructor, so both lists must change together. The
 * secondary constructor maps alternate argument names onto the primary fields; it cannot set the
 * order ID fields, which keep their empty defaults. Only quantity and isSelected can be changed
 * after construction.
 */
package com.quavobex.taole.bean

import android.os.Parcel
import android.os.Parcelable

data class ShoppingCartBean(
    val id: Long, // 唯一標識
    val commodityId: String, // 商品ID
    val skuId: String, // SKU規格ID
    val title: String, // 商品標題
    val spec: String, // 商品規格描述
    val specO: String, // 商品外部規格
    val imageUrl: String, // 商品圖片URL
    val price: Double, // 商品單價
    var quantity: Int, // 購買數量
    var isSelected: Boolean = false, // 是否選中，默認為false
    val goodsState: Int = 2, // 商品狀態，默認為2
    val skuAvailableNum: Int = 0, // SKU可購買數量
    val sku_id: String = "", // SKU唯一標識
    val od_id: String = "", // 訂單主ID
    val odIdList: List<String> = emptyList(), // 訂單主ID列表
    val odl_id: String = "", // 訂單詳情ID
    val odlIdList: List<String> = emptyList(), // 訂單詳情ID列表
) : Parcelable {
    // The cart and product dialog argument names: subtitle/spec, specification/specO,
    // imgUrl/imgPath for imageUrl, status for goodsState, availableQuantity for skuAvailableNum.
    constructor(
        id: Long, commodityId: String, skuId: String, title: String, spec: String = "", specO: String = "",
        subtitle: String = spec, specification: String = specO, imgUrl: String = "", imgPath: String = imgUrl,
        price: Double, quantity: Int, isSelected: Boolean = false, goodsState: Int = 2, status: Int = goodsState,
        skuAvailableNum: Int = 0, availableQuantity: Int = skuAvailableNum
    ) : this(id = id, commodityId = commodityId, skuId = skuId, title = title, spec = subtitle, specO = specification,
        imageUrl = imgPath, price = price, quantity = quantity, isSelected = isSelected, goodsState = status,
        skuAvailableNum = availableQuantity)

    companion object {
        // JvmField makes CREATOR a plain static field on the class, which is where Android's
        // Parcelable machinery looks for it.
        @JvmField
        val CREATOR: Parcelable.Creator<ShoppingCartBean> = Creator()
    }

    class Creator : Parcelable.Creator<ShoppingCartBean> {
        override fun createFromParcel(parcel: Parcel): ShoppingCartBean {
            // The arguments are positional, so each read must match the type and position of the
            // same field in writeToParcel; a readString or createStringArrayList that returns null
            // makes the !! throw.
            return ShoppingCartBean(
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readDouble(),
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.createStringArrayList()!!,
                parcel.readString()!!,
                parcel.createStringArrayList()!!
            )
        }

        override fun newArray(size: Int): Array<ShoppingCartBean?> {
            // The array starts filled with nulls, and the caller fills its slots.
            return arrayOfNulls(size)
        }
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(commodityId)
        parcel.writeString(skuId)
        parcel.writeString(title)
        parcel.writeString(spec)
        parcel.writeString(specO)
        parcel.writeString(imageUrl)
        parcel.writeDouble(price)
        parcel.writeInt(quantity)
        // The Boolean is stored as an Int, 1 or 0; createFromParcel treats any nonzero value as
        // true.
        parcel.writeInt(if (isSelected) 1 else 0)
        parcel.writeInt(goodsState)
        parcel.writeInt(skuAvailableNum)
        parcel.writeString(sku_id)
        parcel.writeString(od_id)
        // writeStringList pairs with createStringArrayList on the read side; an empty list comes
        // back as an empty list.
        parcel.writeStringList(odIdList)
        parcel.writeString(odl_id)
        parcel.writeStringList(odlIdList)
    }
}
