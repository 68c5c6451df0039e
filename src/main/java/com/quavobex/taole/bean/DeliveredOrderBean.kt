package com.quavobex.taole.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * isSelected and isExpanded are mutable and get written to the parcel like the other fields.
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
) : Parcelable
