/*
 * Holds one delivered order as a Parcelable value, so it can travel in a Bundle through the
 * Parcelize-generated code. The secondary constructor maps a different argument layout onto these
 * fields, passing shouldHideMoreButton on as shouldCollapse.
 */
package com.quavobex.taole.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * isSelected and isExpanded are mutable UI flags that start false and are written to the parcel,
 * so a restored copy keeps them.
 */
@Parcelize
data class DeliveredOrderBean(
    val orderNumber: String,
    val address: String,
    val contact: String,
    val phone: String,
    val items: List<OrderProductBean>,
    val deliveryTime: String,
    val totalCount: Int,
    val deliveryFee: Double,
    val status: String,
    var isSelected: Boolean = false,
    var isExpanded: Boolean = false,
    // 是否需要折叠
    val shouldCollapse: Boolean = false
) : Parcelable {
    // DeliveredBlindBoxFragment's argument names: id is the order number, orderTime the delivery time.
    constructor(
        id: String, address: String, contact: String, phone: String, items: List<OrderProductBean>, orderTime: String,
        productCount: Int, deliveryFee: Double, status: String, isRecyclingOrder: Boolean, shouldHideMoreButton: Boolean
    ) : this(orderNumber = id, address = address, contact = contact, phone = phone, items = items, deliveryTime = orderTime,
        totalCount = productCount, deliveryFee = deliveryFee, status = status, shouldCollapse = shouldHideMoreButton)
}
