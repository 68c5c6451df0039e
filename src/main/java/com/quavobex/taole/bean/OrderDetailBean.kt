/*
 * Holds the state of one order's detail view: the receiver, shipped and pending product lists,
 * logistics, amounts, points and two list-expansion flags. Android can pass it between components
 * by flattening it into a Parcel. writeToParcel writes every field in a fixed order, and
 * CREATOR.createFromParcel reads them back in exactly that order, so any field added, removed or
 * retyped must change in both places together. The two expansion flags are vars, so the view can
 * toggle them in place, and they also survive the parcel round trip.
 */
package com.quavobex.taole.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 订单详细视图状态
 */
data class OrderDetailBean(
    // 订单ID
    val orderId: String = "",
    // 订单编号
    val orderNumber: String = "",
    // 当前状态
    val status: String = "",

    // 收货人姓名
    val receiverName: String = "",
    // 收货人电话
    val receiverPhone: String = "",
    // 收货地址
    val receiverAddress: String = "",

    // 已发货产品列表
    val shippedProducts: List<OrderProductBean> = emptyList(),
    // 待发货产品列表
    val pendingProducts: List<OrderProductBean> = emptyList(),
    // 待发货备注
    val pendingNote: String = "",

    // 快递公司
    val logisticsCompany: String = "",
    // 快递单号
    val logisticsNumber: String = "",
    // 订单类型
    val orderType: String = "",
    // 发货时间
    val deliveryTime: String = "",

    // 产品金额
    val productAmount: Double = 0.0,
    // 运费
    val shippingFee: String = "",
    // 优惠金额
    val couponDiscount: Double = 0.0,
    // 总件数
    val totalItems: Int = 0,
    // 总金额
    val totalAmount: Double = 0.0,

    // 订单状态描述
    val statusName: String = "",
    // 积分
    val scores: Double = 0.0,
    // 下单时间
    val orderTime: String = "",
    // 订单原始状态编码
    val orderStatus: Int = 0,
    // 支付宝支付码
    val alipayCode: String = "",
    // 支付方式，默认1
    val payWay: Int = 1,
    // 总价
    val totalPrice: Double = 0.0,
    // 预定费
    val reservationFee: Double = 0.0,
    // 优惠券面额
    val couponPrice: Double = 0.0,
    // 应退款积分
    val expectRepayScores: Double = 0.0,
    // 满减积分
    val fullReductionScores: Double = 0.0,

    // 已发货列表展开状态，默认false
    var isShippedExpanded: Boolean = false,
    // 待发货列表展开状态，默认false
    var isPendingExpanded: Boolean = false,

    // 已发货列表是否需要收起
    val shouldShippedCollapse: Boolean = false,
    // 待发货列表是否需要收起
    val shouldPendingCollapse: Boolean = false

): Parcelable {
    /**
     * The companion object is named CREATOR so the class exposes the static CREATOR field that the
     * Parcelable framework looks up when it rebuilds instances.
     */
    companion object CREATOR : Parcelable.Creator<OrderDetailBean> {
        /**
         * Rebuilds a bean by reading values in the same sequence that writeToParcel wrote them, so
         * a type mismatch at any position shifts every later read.
         */
        override fun createFromParcel(parcel: Parcel): OrderDetailBean {
            // Every string read is asserted non-null with !!, and a null at any of those positions
            // throws NullPointerException. Each list is rebuilt by reading its count and then that
            // many OrderProductBean items, and a count of 0 yields an empty list.
            return OrderDetailBean(
                orderId = parcel.readString()!!,
                orderNumber = parcel.readString()!!,
                status = parcel.readString()!!,
                receiverName = parcel.readString()!!,
                receiverPhone = parcel.readString()!!,
                receiverAddress = parcel.readString()!!,
                shippedProducts = List(parcel.readInt()) { OrderProductBean.CREATOR.createFromParcel(parcel) },
                pendingProducts = List(parcel.readInt()) { OrderProductBean.CREATOR.createFromParcel(parcel) },
                pendingNote = parcel.readString()!!,
                logisticsCompany = parcel.readString()!!,
                logisticsNumber = parcel.readString()!!,
                orderType = parcel.readString()!!,
                deliveryTime = parcel.readString()!!,
                productAmount = parcel.readDouble(),
                shippingFee = parcel.readString()!!,
                couponDiscount = parcel.readDouble(),
                totalItems = parcel.readInt(),
                totalAmount = parcel.readDouble(),
                statusName = parcel.readString()!!,
                scores = parcel.readDouble(),
                orderTime = parcel.readString()!!,
                orderStatus = parcel.readInt(),
                alipayCode = parcel.readString()!!,
                payWay = parcel.readInt(),
                totalPrice = parcel.readDouble(),
                reservationFee = parcel.readDouble(),
                couponPrice = parcel.readDouble(),
                expectRepayScores = parcel.readDouble(),
                fullReductionScores = parcel.readDouble(),

                isShippedExpanded = parcel.readInt() != 0,
                isPendingExpanded = parcel.readInt() != 0,

                shouldShippedCollapse = parcel.readInt() != 0,
                shouldPendingCollapse = parcel.readInt() != 0
            )
        }

        /**
         * Supplies the framework with an array of the requested size in which every slot is null.
         */
        override fun newArray(size: Int): Array<OrderDetailBean?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(orderId)
        parcel.writeString(orderNumber)
        parcel.writeString(status)
        parcel.writeString(receiverName)
        parcel.writeString(receiverPhone)
        parcel.writeString(receiverAddress)
        // The count goes before the items so the reader knows how many products to consume. For
        // example, with 2 shipped products it writes 2, then both items, and only then the pending
        // count.
        parcel.writeInt(shippedProducts.size)
        shippedProducts.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeInt(pendingProducts.size)
        pendingProducts.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeString(pendingNote)
        parcel.writeString(logisticsCompany)
        parcel.writeString(logisticsNumber)
        parcel.writeString(orderType)
        parcel.writeString(deliveryTime)
        parcel.writeDouble(productAmount)
        // Unlike the other amounts, shippingFee is a String, so it is written with writeString and
        // must be read back with readString.
        parcel.writeString(shippingFee)
        parcel.writeDouble(couponDiscount)
        parcel.writeInt(totalItems)
        parcel.writeDouble(totalAmount)
        parcel.writeString(statusName)
        parcel.writeDouble(scores)
        parcel.writeString(orderTime)
        parcel.writeInt(orderStatus)
        parcel.writeString(alipayCode)
        parcel.writeInt(payWay)
        parcel.writeDouble(totalPrice)
        parcel.writeDouble(reservationFee)
        parcel.writeDouble(couponPrice)
        parcel.writeDouble(expectRepayScores)
        parcel.writeDouble(fullReductionScores)
        // Booleans are stored as the ints 1 or 0, and the reader treats any nonzero value as true.
        parcel.writeInt(if (isShippedExpanded) 1 else 0)
        parcel.writeInt(if (isPendingExpanded) 1 else 0)
        parcel.writeInt(if (shouldShippedCollapse) 1 else 0)
        parcel.writeInt(if (shouldPendingCollapse) 1 else 0)
    }

    /**
     * Returns 0 because the content holds no special objects, such as file descriptors, that need
     * flagging.
     */
    override fun describeContents(): Int {
        return 0
    }

}
