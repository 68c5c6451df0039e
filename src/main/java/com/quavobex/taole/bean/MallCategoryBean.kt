/*
 * Holds a mall category with an optional list of DetailMsg product entries. DetailMsg is made
 * Parcelable by hand: writeToParcel writes its fields in a fixed order, and
 * CREATOR.createFromParcel reads them back in that same order into the positional constructor.
 */
package com.quavobex.taole.bean

import android.os.Parcel
import android.os.Parcelable

// 分类数据类
data class MallCategoryBean(
    val id: Int = 0,
    val name: String = "",
    val iconUrl: String = "",
    val jumpUrl: String = "",
    val sort: Int = 0,
    val detail_msg: List<DetailMsg>? = null,
) {
    data class DetailMsg(
    val Id: String? = null,// 主键
    val name: String? = null, // 商品名称
    val sell_price: Double = 0.0,
    val open_price: Double = 0.0,
    val sku_img_path: String? = null,// 商品封面链接
    val state: Int = 0, // 商品状态
    val img_path: List<String>? = null,// 商品图片
    val classification: Int = 0,// 商品模式
    val brand: String? = null,// 品牌
    val platform: String? = null,// 平台
    val presale_date: String? = null,// 预售日期
) : Parcelable {
    val id: String? @JvmName("id") get() = Id

    /**
     * Any field added here must also be read at the same position in createFromParcel, or every
     * later value is read shifted.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(Id)
        parcel.writeString(name)
        parcel.writeDouble(sell_price)
        parcel.writeDouble(open_price)
        parcel.writeString(sku_img_path)
        parcel.writeInt(state)
        // A null list is written as null, and createStringArrayList then gives null back.
        parcel.writeStringList(img_path)
        parcel.writeInt(classification)
        parcel.writeString(brand)
        parcel.writeString(platform)
        parcel.writeString(presale_date)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DetailMsg> {
        /**
         * The arguments follow the constructor's parameter order, which matches the write order
         * exactly.
         */
        override fun createFromParcel(parcel: Parcel): DetailMsg {
            // 读取顺序与 writeToParcel 的写入顺序一致
            return DetailMsg(
                parcel.readString(),
                parcel.readString(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readString(), parcel.readInt(),
                parcel.createStringArrayList(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
            )
        }

        override fun newArray(size: Int): Array<DetailMsg?> {
            return arrayOfNulls(size)
        }
    }
}

}
