/*
 * Carries one order line item (product identity, spec text, unit price, quantity, coupon price,
 * state, order type text and transport cost) between Android components as a Parcelable. Three
 * secondary constructors map differently named argument lists onto the primary constructor, and
 * any field they omit takes its primary default. writeToParcel and Creator.createFromParcel must
 * handle the same ten fields in the same order. getFormattedSpecification turns a brace-and-quote
 * spec string into display text.
 */
package com.quavobex.taole.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 订单商品项Bean类
 */
data class OrderProductBean(
    val productId: String = "",              // 商品ID
    val name: String = "",                   // 商品名称
    val imageUrl: String = "",               // 商品图片URL
    val specification: String = "",          // 规格信息
    val price: Double = 0.0,                 // 商品单价
    val quantity: Int = 1,                   // 购买数量
    val couponPrice: Double = 0.0,           // 优惠价格
    val state: Int = 0,                      // 订单状态
    @get:JvmName("orderTypeText") val orderTypeText: String,
    val transportation_expenses: Double = 0.0 // 运费
) : Parcelable {
    fun getOrderTypeText(): String = orderTypeText

    // MyOrderActivity's argument names.
    constructor(id: String, productName: String, productImageUrl: String, specification: String, unitPrice: Double, quantity: Int, couponPrice: Double, productStatus: Int, orderType: String) :
        this(productId = id, name = productName, imageUrl = productImageUrl, specification = specification, price = unitPrice, quantity = quantity, couponPrice = couponPrice, state = productStatus, orderTypeText = orderType)

    // OrderDetailActivity's argument names.
    constructor(productId: String, name: String, imageUrl: String, specifications: String, price: Double, quantity: Int, orderTypeName: String) :
        this(productId = productId, name = name, imageUrl = imageUrl, specification = specifications, price = price, quantity = quantity, orderTypeText = orderTypeName)

    // DeliveredBlindBoxFragment's argument names (productType is the state).
    constructor(orderType: String, productId: String, name: String, imageUrl: String, specification: String, price: Double, quantity: Int, couponPrice: Double, productType: Int, transportationExpenses: Double) :
        this(productId = productId, name = name, imageUrl = imageUrl, specification = specification, price = price, quantity = quantity, couponPrice = couponPrice, state = productType, orderTypeText = orderType, transportation_expenses = transportationExpenses)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrderProductBean> = Creator()
    }

    class Creator : Parcelable.Creator<OrderProductBean> {
        override fun createFromParcel(parcel: Parcel): OrderProductBean {
            // The positional arguments match the primary constructor's types (String×4, Double,
            // Int, Double, Int, String, Double), so this call cannot resolve to the ten-argument
            // secondary constructor, whose fifth argument is a String; !! throws if a string slot
            // holds null.
            return OrderProductBean(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readDouble(),
                parcel.readInt(),
                parcel.readDouble(),
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readDouble()
            )
        }

        override fun newArray(size: Int): Array<OrderProductBean?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The write order here must stay identical to the read order in createFromParcel, or every
     * later field is read from the wrong slot.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(productId)
        parcel.writeString(name)
        parcel.writeString(imageUrl)
        parcel.writeString(specification)
        parcel.writeDouble(price)
        parcel.writeInt(quantity)
        parcel.writeDouble(couponPrice)
        parcel.writeInt(state)
        parcel.writeString(orderTypeText)
        parcel.writeDouble(transportation_expenses)
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }
    
    /**
     * 获取商品格式化价格
     */
    fun getFormattedPrice(): Double {
        // Returns the raw unit price; no rounding or formatting is applied.
        return price
    }
    
    /**
     * 获取商品格式化规格信息
     * 将 {"文案":"XXL", "尺码":"XL"} 转换为 文案-XXL，尺码-XL
     */
    fun getFormattedSpecification(): String {
        // For example, {"color":"red","size"} loses its braces and quotes, splits into color:red
        // and size, keeps only color-red and returns "color-red".
        return try {
            if (specification.isBlank()) {
                ""
            } else {
                // 移除大括号和引号
                val cleanSpec = specification
                    .replace("{", "", false)
                    .replace("}", "", false)
                    .replace("'", "", false)
                    .replace("\"", "", false)
                
                // 按逗号分割规格项
                val specs = cleanSpec.split(",")
                
                // 转换每个规格项：文案:XXL -> 文案-XXL
                val formattedSpecs = specs.mapNotNull { spec ->
                    val parts = spec.split(":")
                    // An item with no colon, or with more than one (such as a value like 10:30),
                    // is dropped rather than split.
                    if (parts.size == 2) {
                        val key = parts[0].trim()
                        val value = parts[1].trim()
                        "$key-$value"
                    } else {
                        null
                    }
                }
                
                // 用逗号连接格式化后的规格
                if (formattedSpecs.isNotEmpty()) {
                    // Items are joined with a full-width comma, not the ASCII comma used for
                    // splitting.
                    formattedSpecs.joinToString("，")
                } else {
                    // When no item had exactly one colon, the untouched original is returned,
                    // braces and quotes included.
                    specification // 如果转换失败，返回原值
                }
            }
        } catch (e: Exception) {
            // 如果转换过程中出现异常，返回原始规格
            specification
        }
    }
}
