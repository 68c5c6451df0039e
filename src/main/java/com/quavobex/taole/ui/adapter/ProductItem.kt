/*
 * Holds one product for list and detail pages and carries it between screens as a Parcelable. The
 * secondary constructor folds the many field names that callers use into the twenty primary fields
 * and fills defaults for the rest, so a page can pass whichever names it has. equals, hashCode and
 * toString are written out by hand over those same twenty fields. writeToParcel and
 * CREATOR.createFromParcel must list the fields in one shared order, because a Parcel is read back
 * strictly in sequence.
 */
package com.quavobex.taole.ui.adapter

import android.os.Parcel
import android.os.Parcelable
import com.quavobex.taole.http.api.home.GetCategoryProductsApi
import java.io.Serializable

// 商品数据类 - 实现Parcelable接口
data class ProductItem(
    val name: String, //   商品名称
    val price: Double, //   价格
    val open_price: Double, //   开盒价格
    val open_time: String = "", //   开盒时间
    val imageUrl: String, //   商品图片URL
    val id: String = "", //   商品ID
    val od_id: String = "",
    val description: String = "", //   商品描述
    val tag: List<String>? = null, //   商品标签
    val originalPrice: String = "", //   原价
    val type: Int = 0, //   商品类型
    val state: Int = 0, //   商品状态
    val coupons: List<String> = emptyList(), //   优惠券列表
    val sort: Int = 0, //   商品排序
    val blind_box_type: GetCategoryProductsApi.BlindBoxType? = null, //   盲盒类型
    val draw_way: GetCategoryProductsApi.DrawWay? = null, //   抽奖方式
    val blindBoxType: String = "", //   盲盒类型
    val calculate_remaining_percentage: Int = 0, //   剩余百分比
    val scorePoints: Int = 0, //   积分点数
    val od: List<String> = emptyList()
) : Parcelable {
    /**
     * The list APIs and pages build items with their own field names. Each is put into the field
     * above that holds the same thing; the first given name wins (price: price, then sellPrice;
     * open_price: open_price, openPrice, priceTag, currentPrice, then originalPrice as a number,
     * since the pages pass the open price there). originalPrice may be text or a number, state
     * may be the state text (then stateInt holds the code), blindBoxType may be the type name or
     * the type object. Names with no field here (stock, soldCount, detailUrl, remainingStock, spi,
     * purchaseInfo, brandLogo, area_restriction, behr_value, shipment_type) are not kept.
     */
    constructor(
        name: String,
        price: Double? = null,
        open_price: Double? = null,
        open_time: String? = null,
        imageUrl: String? = null,
        id: String? = null,
        od_id: String? = null,
        description: String? = null,
        tag: List<String>? = null,
        originalPrice: Any? = null,
        type: Int? = null,
        state: Any? = null,
        coupons: List<String>? = null,
        sort: Int? = null,
        blind_box_type: GetCategoryProductsApi.BlindBoxType? = null,
        draw_way: GetCategoryProductsApi.DrawWay? = null,
        blindBoxType: Any? = null,
        calculate_remaining_percentage: Int? = null,
        scorePoints: Int? = null,
        od: List<String>? = null,
        tags: List<String>? = null,
        expertComments: List<String>? = null,
        sellPrice: Double? = null,
        openPrice: Double? = null,
        priceTag: Double? = null,
        currentPrice: Double? = null,
        original_price: Double? = null,
        releasePrice: String? = null,
        image_url: String? = null,
        productId: String? = null,
        productTypeResId: Int? = null,
        stateInt: Int? = null,
        single_blind_box_type: String? = null,
        drawWay: GetCategoryProductsApi.DrawWay? = null,
        remainingPercentage: Int? = null,
        residue_percent: Int? = null,
        draw_percent: Int? = null,
        stock: String? = null,
        soldCount: String? = null,
        detailUrl: String? = null,
        remainingStock: Int? = null,
        spi: String? = null,
        purchaseInfo: String? = null,
        brandLogo: String? = null,
        area_restriction: List<String>? = null,
        behr_value: String? = null,
        shipment_type: Int? = null
    ) : this(
        name,
        price ?: sellPrice ?: 0.0,
        open_price ?: openPrice ?: priceTag ?: currentPrice ?: (originalPrice as? Double) ?: 0.0,
        open_time ?: "",
        imageUrl ?: image_url ?: "",
        id ?: productId ?: "",
        od_id ?: "",
        description ?: "",
        tag ?: tags ?: expertComments,
        (originalPrice ?: original_price ?: releasePrice)?.toString() ?: "",
        type ?: productTypeResId ?: 0,
        (state as? Int) ?: stateInt ?: 0,
        coupons ?: emptyList(),
        sort ?: 0,
        blind_box_type ?: (blindBoxType as? GetCategoryProductsApi.BlindBoxType),
        draw_way ?: drawWay,
        (blindBoxType as? String) ?: single_blind_box_type ?: "",
        calculate_remaining_percentage ?: remainingPercentage ?: residue_percent ?: draw_percent ?: 0,
        scorePoints ?: 0,
        od ?: emptyList()
    )

    /**
     * Compares every primary property. The doubles go through compareTo, so two NaN prices count
     * as equal and 0.0 differs from -0.0, which matches what Double.hashCode does in hashCode
     * below.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // This check also covers null: a null argument is not a ProductItem, so the result is
        // false.
        if (other !is ProductItem) return false

        if (name != other.name) return false
        if (price.compareTo(other.price) != 0) return false
        if (open_price.compareTo(other.open_price) != 0) return false
        if (open_time != other.open_time) return false
        if (imageUrl != other.imageUrl) return false
        if (id != other.id) return false
        if (od_id != other.od_id) return false
        if (description != other.description) return false
        // tag is nullable, so a null tag equals only another null tag, and an empty list does not
        // equal null.
        if (tag != other.tag) return false
        // originalPrice is compared as text. An item built with 12.5 as a number and one built
        // with "12.5" as a string match, because the secondary constructor turns both into "12.5".
        if (originalPrice != other.originalPrice) return false
        if (type != other.type) return false
        // state is the Int code. If the secondary constructor got state as text and no stateInt,
        // it stored 0, so two such items with different state texts compare equal here.
        if (state != other.state) return false
        if (coupons != other.coupons) return false
        if (sort != other.sort) return false
        if (blind_box_type != other.blind_box_type) return false
        if (draw_way != other.draw_way) return false
        // blindBoxType is the stored name string and blind_box_type is the type object; both must
        // match.
        if (blindBoxType != other.blindBoxType) return false
        if (calculate_remaining_percentage != other.calculate_remaining_percentage) return false
        if (scorePoints != other.scorePoints) return false
        // od is a list, so order counts: the same strings in another order make the items unequal.
        if (od != other.od) return false

        return true
    }

    /**
     * Folds the same fields as equals with the usual multiplier of 31, so items that are equal by
     * equals hash the same. Int fields are added directly, null nullable fields add 0, and
     * overflow wraps as Int arithmetic does.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        // Double's hashCode hashes the bit pattern, which agrees with the compareTo check in
        // equals for NaN and signed zero.
        result = 31 * result + price.hashCode()
        result = 31 * result + open_price.hashCode()
        result = 31 * result + open_time.hashCode()
        result = 31 * result + imageUrl.hashCode()
        result = 31 * result + id.hashCode()
        result = 31 * result + od_id.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + (tag?.hashCode() ?: 0)
        result = 31 * result + originalPrice.hashCode()
        result = 31 * result + type
        result = 31 * result + state
        result = 31 * result + coupons.hashCode()
        result = 31 * result + sort
        result = 31 * result + (blind_box_type?.hashCode() ?: 0)
        result = 31 * result + (draw_way?.hashCode() ?: 0)
        result = 31 * result + blindBoxType.hashCode()
        result = 31 * result + calculate_remaining_percentage
        result = 31 * result + scorePoints
        result = 31 * result + od.hashCode()
        return result
    }

    /**
     * Lists the twenty primary fields in declaration order. Names taken only by the secondary
     * constructor are not stored, so they never appear here.
     */
    override fun toString(): String {
        return "ProductItem(name=$name, price=$price, open_price=$open_price, " +
                "open_time=$open_time, imageUrl=$imageUrl, id=$id, od_id=$od_id, " +
                "description=$description, tag=$tag, originalPrice=$originalPrice, " +
                "type=$type, state=$state, coupons=$coupons, sort=$sort, " +
                "blind_box_type=$blind_box_type, draw_way=$draw_way, " +
                "blindBoxType=$blindBoxType, calculate_remaining_percentage=$calculate_remaining_percentage, " +
                "scorePoints=$scorePoints, od=$od)"
    }

    // Parcelable实现
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order here is the read order in createFromParcel. Adding, removing or moving a
        // field means changing both in step, or every later read lands on the wrong field.
        parcel.writeString(name)
        parcel.writeDouble(price)
        parcel.writeDouble(open_price)
        parcel.writeString(open_time)
        parcel.writeString(imageUrl)
        parcel.writeString(id)
        parcel.writeString(od_id)
        parcel.writeString(description)
        // writeStringList accepts null and writes a marker that createStringArrayList turns back
        // into null. That is why tag alone is read without a non-null assertion.
        parcel.writeStringList(tag)
        parcel.writeString(originalPrice)
        parcel.writeInt(type)
        parcel.writeInt(state)
        parcel.writeStringList(coupons)
        parcel.writeInt(sort)
        // The cast requires the type object to be Serializable, otherwise ClassCastException is
        // thrown partway through writing; null passes through as null.
        parcel.writeSerializable(blind_box_type as Serializable?)
        parcel.writeSerializable(draw_way as Serializable?)
        parcel.writeString(blindBoxType)
        parcel.writeInt(calculate_remaining_percentage)
        parcel.writeInt(scorePoints)
        parcel.writeStringList(od)
    }

    /**
     * Returns 0, meaning the contents hold no file descriptors.
     */
    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that the Parcelable
     * machinery looks up when it rebuilds a ProductItem.
     */
    companion object CREATOR : Parcelable.Creator<ProductItem> {
        /**
         * Reads in the exact write order. The string reads are asserted non-null because
         * writeToParcel writes only the non-null primary strings, while the two readSerializable
         * results are cast to nullable types because null may have been written.
         */
        override fun createFromParcel(parcel: Parcel): ProductItem =
            ProductItem(
                parcel.readString()!!,
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.createStringArrayList(),
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.createStringArrayList()!!,
                parcel.readInt(),
                parcel.readSerializable() as GetCategoryProductsApi.BlindBoxType?,
                parcel.readSerializable() as GetCategoryProductsApi.DrawWay?,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.createStringArrayList()!!
            )

        /**
         * Returns an array of nulls of the requested size, as the Creator contract asks for typed
         * arrays.
         */
        override fun newArray(size: Int): Array<ProductItem?> = arrayOfNulls(size)
    }
}
