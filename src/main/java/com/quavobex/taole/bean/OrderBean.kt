/*
 * Parcelable order record for order screens: the two secondary constructors map other argument
 * names onto the primary one, dropping arguments they have no field for (such as id, shippingFee
 * or canConfirm) and leaving fields like reservationFee at their defaults. Derived count text and
 * statusCode checks decide which buttons show, and isExpanded is mutable accordion state.
 */
package com.quavobex.taole.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelize writes only primary constructor properties, so computed values such as
 * productCountText are rebuilt rather than parceled.
 */
@Parcelize
data class OrderBean(
    var alipay_code: String="",
    val orderNumber: String="",
    val orderType: String = "",
    var status: Int = 0,
    @get:JvmName("statusName") val statusName: String="",
    val statusCode: Int = 0,
    val products: List<OrderProductBean> = emptyList(),
    val scores: Double = 0.00,
    val totalPrice: Double = 0.00,
    val totalCount: Int = 0,
    val couponPrice: Double = 0.00,
    val reservationFee: Double = 0.00,
    val estimatedShipDate: String = "",
    @get:JvmName("preSale") val isPreSale: Boolean = false,
    val orderTime: String = "",
    val payWay: Int = 1,
    // 手风琴展开状态
    var isExpanded: Boolean = false,
    // 标记是否为需要收起的订单
    val shouldCollapse: Boolean = false
) : Parcelable {
    /**
     * Returns scores unchanged as a Double; no rounding or formatting is applied.
     */
    val formattedScores: Double @JvmName("formattedScores") get() = getFormattedScores()
    val productCountText: String @JvmName("productCountText") get() = getProductCountText()
    /**
     * Exists for Java-style access; the statusName property's getter is renamed by JvmName so it
     * does not clash with this function.
     */
    fun getStatusName(): String = statusName
    /**
     * The isPreSale property's getter is renamed to preSale because its default JVM name would
     * collide with this function.
     */
    fun isPreSale(): Boolean = isPreSale

    // MyOrderActivity's argument names (products as a Collection, so this constructor's JVM
    // signature differs from the primary one, which has the same types in the same order).
    constructor(
        orderNumber: String, id: String, orderType: String, orderState: Int, orderStatus: String, orderTypeValue: Int,
        products: Collection<OrderProductBean>, actualAmount: Double, totalAmount: Double, totalQuantity: Int,
        totalCouponAmount: Double, shippingFee: Double, orderTime: String, isPreSale: Boolean, deliveryTime: String,
        payWay: Int, canConfirm: Boolean, hasMoreProducts: Boolean
    ) : this(orderNumber = orderNumber, orderType = orderType, status = orderState, statusName = orderStatus,
        statusCode = orderTypeValue, products = products.toList(), scores = actualAmount, totalPrice = totalAmount,
        totalCount = totalQuantity, couponPrice = totalCouponAmount, isPreSale = isPreSale,
        orderTime = orderTime, payWay = payWay, shouldCollapse = hasMoreProducts)

    // DeliveredBlindBoxFragment's argument names.
    constructor(
        orderNumber: String, orderTypeName: String, state: Int, stateName: String, productType: Int, products: List<OrderProductBean>,
        totalAmount: Double, price: Double, quantity: Int, paidAmount: Double, transportationExpenses: Double, orderTime: String,
        isSelected: Boolean, deliveryTime: String, levelOrder: Int
    ) : this(orderNumber = orderNumber, orderType = orderTypeName, status = state, statusName = stateName, statusCode = productType,
        products = products, scores = paidAmount, totalPrice = totalAmount, totalCount = quantity, orderTime = orderTime)
    
    /**
     * 格式化积分
     */
    fun getFormattedScores(): Double {
        return scores
    }
    
    /**
     * 格式化总价
     */
    fun getFormattedTotalPrice(): Double {
        return totalPrice
    }
    
    /**
     * 获取商品数量文字
     */
    fun getProductCountText(): String {
        // A totalCount of 3 gives "共3件"; zero is shown as is.
        return "共${totalCount}件"
    }

    //是否查看源图显示
    fun canViewSource(): Boolean{
        var alist = listOf(1)
        // True only when statusCode is 1; statusCode comes from orderTypeValue or productType when
        // a secondary constructor is used.
        return  alist.contains(statusCode)
    }

    //是否需要显示按钮查看订单
    fun shouldShowViewOrderButton(): Boolean{
        var alist = listOf(0,1,2,3,4,5,6,7,8,9)
        // Any statusCode from 0 to 9 inclusive shows the button; negatives and 10 or above hide
        // it.
        return  alist.contains(statusCode)
    }

    //是否需要显示删除订单按钮
    fun shouldDelOrderButton(): Boolean{
        var alist = listOf(3)
        // Only statusCode 3 allows deletion.
        return  alist.contains(statusCode)
    }

    /**
     * The confirm button shows only for statusCode 2.
     */
    fun shouldConfirmOrderButton(): Boolean{
        var alist = listOf(2)
        return  alist.contains(statusCode)
    }
}
