/*
 * Requests one order's detail from orders/orderlistdetail/ and reads the reply through Bean, which
 * holds the response as a string-keyed map. Typed getters look up single keys and narrow them.
 * getUnSendOutItems turns the un_send_out list into UnSendOutItem objects. getAllShippedOrders
 * treats every other map-valued key as a shipped group and builds ShippedOrderDetail,
 * OrderGoodsItem and AddressDetail from the nested maps. Nothing is cached, so each getter,
 * property or getShippedOrder call parses the map again, and entries that fail to parse are logged
 * and left out rather than thrown.
 */
package com.quavobex.taole.http.api.orders

import android.util.Log

import com.hjq.http.config.IRequestApi

class OrderDetailApi : IRequestApi {


    override fun getApi(): String = "orders/orderlistdetail/"

    // Fluent setters that return this object
    private var order_id: String? = null

    /**
     * Sets the only request value; getOrderId returns it, or null if it was never set.
     */
    fun setOrderId(orderId: String) = apply { this.order_id = orderId }

    // 获取器
    fun getOrderId(): String? = order_id


    /**
     * Extends HashMap, so the reply is held as string keys mapped to untyped values and each
     * getter narrows one key; a getter returns null when its key is missing or holds another type.
     */
    class Bean : HashMap<String, Any>() {
        val actualFee: Double? @JvmName("actualFee") get() = getActualFee()
        val allShippedOrders: Map<String, ShippedOrderDetail> @JvmName("allShippedOrders") get() = getAllShippedOrders()
        val couponPrice: Double? @JvmName("couponPrice") get() = getCouponPrice()
        val orderTime: String? @JvmName("orderTime") get() = getOrderTime()
        val orderType: Int? @JvmName("orderType") get() = getOrderType()
        val payWay: Int? @JvmName("payWay") get() = getPayWay()
        val state: Int? @JvmName("state") get() = getState()
        val unSendOutItems: List<UnSendOutItem> @JvmName("unSendOutItems") get() = getUnSendOutItems()

        fun getState(): Int? {
            // Accepts Int, Double or a numeric String, since a number in an untyped map may be
            // stored as Double: 3.0 gives 3, "3" gives 3, and "x" or a missing key gives null.
            return when (val value = this["state"]) {
                is Int -> value
                is Double -> value.toInt()
                is String -> value.toIntOrNull()
                else -> null
            }
        }

        fun getTotalPrice(): Double? {
            // Returns the value only when it is stored as a Double; an Int or a String under
            // total_price gives null.
            return this["total_price"] as? Double

        }

        fun getCouponPrice(): Double? = this["coupon_price"] as? Double

        /**
         * A plain cast like this one returns null for a number stored as Double, unlike getState
         * and getOrderType.
         */
        fun getNum(): Int? = this["num"] as? Int

        fun getActualFee(): Double? = this["actual_fee"] as? Double

        fun getOrderTime(): String? = this["order_time"] as? String

        fun getRemark(): String? = this["remark"] as? String

        fun getOrderType(): Int? {
            return when (val value = this["order_type"]) {
                is Int -> value
                is Double -> value.toInt()
                is String -> value.toIntOrNull()
                else -> null
            }
        }

        fun getPayWay(): Int? = this["pay_way"] as? Int

        fun getPayCode(): String? = this["pay_code"] as? String

        fun getUnSendOutItems(): List<UnSendOutItem> {
            // A missing key or a non-list value gives an empty list. Elements that are not maps
            // are skipped, and an exception while parsing one element drops only that element
            // through mapNotNull.
            val list = this["un_send_out"] as? List<*> ?: return emptyList()
            return list.mapNotNull { item ->
                if (item !is Map<*, *>) return@mapNotNull null

                try {
                    // 安全地进行类型转换
                    @Suppress("UNCHECKED_CAST")
                    val unsafeItem = item as Map<String, Any?>

                    // Fields that are absent or of another type stay null, except num, which falls
                    // back to 1: 2.0 gives 2, 2.9 truncates to 2, "3" gives 3, and "x" or a
                    // missing key gives 1.
                    UnSendOutItem().apply {
                        // 使用安全调用操作符进行类型转换
                        img_path = unsafeItem["img_path"] as? List<String>
                        name = unsafeItem["name"] as? String
                        specification = unsafeItem["specification"] as? String
                        sku_id = unsafeItem["sku_id"] as? String
                        goods_id = unsafeItem["goods_id"] as? String
                        order_goods_id = unsafeItem["order_goods_id"] as? String
                        coupon_price = unsafeItem["coupon_price"] as? Double
                        order_goods_price = unsafeItem["order_goods_price"] as? Double
                        order_goods_state = unsafeItem["order_goods_state"] as? Int

                        // Safe conversion for num field
                        num = when (val value = unsafeItem["num"]) {
                            is Int -> value
                            is Double -> value.toInt()
                            is String -> value.toIntOrNull() ?: 1
                            else -> 1
                        }

                        price = unsafeItem["price"] as? Double

                        // 安全地处理 detail
                        val addressDetailMap = unsafeItem["detail"] as? Map<*, *>
                        // detail stays null when the key is missing or its value is not a map.
                        addressDetailMap?.let {
                            detail = AddressDetail().apply {
                                @Suppress("UNCHECKED_CAST")
                                val unsafeDetail = it as Map<String, Any?>

                                // The same address mapping appears again in getAllShippedOrders,
                                // so a field added to AddressDetail must be read in both places.
                                // is_default and state are kept only when stored as Boolean and
                                // Int.
                                Id = unsafeDetail["Id"] as? String
                                address_user_account = unsafeDetail["address_user_account"] as? String
                                area = unsafeDetail["area"] as? String
                                city = unsafeDetail["city"] as? String
                                detail_address = unsafeDetail["detail_address"] as? String
                                is_default = unsafeDetail["is_default"] as? Boolean
                                operate_time = unsafeDetail["operate_time"] as? String
                                province = unsafeDetail["province"] as? String
                                recipient = unsafeDetail["recipient"] as? String
                                recipient_tel = unsafeDetail["recipient_tel"] as? String
                                state = unsafeDetail["state"] as? Int
                            }
                        }
                    }
                } catch (e: Exception) {
                    // The failing element is logged and becomes null, which leaves it out of the
                    // returned list.
                    Log.e("OrderDetailApi", "解析未发货商品数据失败", e)
                    null
                }
            }
        }


        /**
         * 获取已发货的订单信息 (key不等于"un_send_out" 的项)
         */
        fun getAllShippedOrders(): Map<String, ShippedOrderDetail> {
            // Results go into a HashMap, so they come back in no defined order rather than in the
            // order of the reply's keys.
            val result = HashMap<String, ShippedOrderDetail>()

            // Iterate through all entries in the HashMap
            this.forEach { (key, value) ->
                // Skip "un_send_out" and process other keys as shipped orders
                if (key != "un_send_out" && value is Map<*, *>) {
                    // Any map-valued key other than un_send_out lands here. An exception while
                    // building one entry, such as from an order_goods_msg element that is not a
                    // map, skips only that key, and the other keys still parse.
                    try {
                        // Create a new ShippedOrderDetail and manually parse the Map
                        val shippedOrder = ShippedOrderDetail().also { order ->
                            (value as Map<String, Any?>).let { map ->
                                // Handle detail (address)
                                (map["detail"] as? Map<*, *>)?.let { detailMap ->
                                    val typedDetailMap = detailMap as Map<String, Any?>
                                    order.detail = AddressDetail().apply {
                                        Id = typedDetailMap["Id"] as? String
                                        address_user_account = typedDetailMap["address_user_account"] as? String
                                        area = typedDetailMap["area"] as? String
                                        city = typedDetailMap["city"] as? String
                                        detail_address = typedDetailMap["detail_address"] as? String
                                        is_default = typedDetailMap["is_default"] as? Boolean
                                        operate_time = typedDetailMap["operate_time"] as? String
                                        province = typedDetailMap["province"] as? String
                                        recipient = typedDetailMap["recipient"] as? String
                                        recipient_tel = typedDetailMap["recipient_tel"] as? String
                                        state = typedDetailMap["state"] as? Int
                                    }
                                }

                                // Map other fields
                                order.logistics_company = map["logistics_company"] as? String
                                // Unlike the per-item num below, the group num uses a plain cast,
                                // so a stored Double 2.0 gives null instead of 2.
                                order.num = (map["num"] as? Int)

                                // Handle order goods list
                                (map["order_goods_msg"] as? List<*>)?.let { goodsList ->
                                    order.order_goods_msg = goodsList.map { goodsItem ->
                                        (goodsItem as Map<String, Any?>).let { goodsMap ->
                                            OrderGoodsItem().apply {
                                                // Each goods item takes the group key as its
                                                // logistics_id, so items under key K carry K. Its
                                                // num follows the same conversion as UnSendOutItem
                                                // and falls back to 1.
                                                goods_id = goodsMap["goods_id"] as? String
                                                img_path = goodsMap["img_path"] as? List<String>
                                                logistics_id = key
                                                name = goodsMap["name"] as? String

                                                // Type-safe num conversion
                                                num = when (val value = goodsMap["num"]) {
                                                    is Int -> value
                                                    is Double -> value.toInt()
                                                    is String -> value.toIntOrNull() ?: 1
                                                    else -> 1
                                                }

                                                order_goods_id = goodsMap["order_goods_id"] as? String
                                                price = goodsMap["price"] as? Double
                                                sku_id = goodsMap["sku_id"] as? String
                                                specification = goodsMap["specification"] as? String
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The entry is stored only after it has fully parsed, so a failed entry
                        // leaves no partial result under its key.
                        result[key] = shippedOrder
                    } catch (e: Exception) {
                        Log.e("OrderDetailApi", "解析已发货订单数据失败: $key", e)
                        // Continue with other entries even if one fails
                    }
                }
            }

            return result
        }

        /**
         * 根据快递单号获取特定的已发货订单
         */
        fun getShippedOrder(orderNumber: String): ShippedOrderDetail? {
            // Returns the parsed shipped entry under this key; a missing or unparsable entry
            // gives null.
            return getAllShippedOrders()[orderNumber]
        }
    }

    /**
     * Address block read from a detail map, both for unshipped items and for shipped groups; every
     * field stays null when absent or of another type.
     */
    class AddressDetail {
        var Id: String? = null
        var address_user_account: String? = null
        var area: String? = null
        var city: String? = null
        var detail_address: String? = null
        var is_default: Boolean? = null
        var operate_time: String? = null
        var province: String? = null
        var recipient: String? = null
        var recipient_tel: String? = null
        var state: Int? = null
    }

    /**
     * One element of un_send_out; after getUnSendOutItems its num is never null, because it falls
     * back to 1.
     */
    class UnSendOutItem {
        var img_path: List<String>? = null
        var name: String? = null
        var specification: String? = null
        var sku_id: String? = null
        var goods_id: String? = null
        var order_goods_id: String? = null
        var coupon_price: Double? = null
        var order_goods_price: Double? = null
        var order_goods_state: Int? = null
        var num: Int? = null
        var price: Double? = null
        var detail: AddressDetail? = null
    }

    /**
     * One element of a shipped group's order_goods_msg; logistics_id is not read from the item map
     * but copied from the group key.
     */
    class OrderGoodsItem {
        var goods_id: String? = null
        var img_path: List<String>? = null
        var logistics_id: String? = null
        var name: String? = null
        var num: Int? = null
        var order_goods_id: String? = null
        var price: Double? = null
        var sku_id: String? = null
        var specification: String? = null
    }

    /**
     * One shipped group, stored under its key by getAllShippedOrders. order_goods_msg is null when
     * that key is missing, and otherwise holds one element per goods item.
     */
    class ShippedOrderDetail {
        var detail: AddressDetail? = null
        var logistics_company: String? = null
        var num: Int? = null
        var order_goods_msg: List<OrderGoodsItem>? = null
    }
}
