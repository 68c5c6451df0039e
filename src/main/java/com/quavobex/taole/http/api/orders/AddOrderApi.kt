/*
 * Describes the request that creates an order: getApi supplies the path, and the private
 * snake_case fields hold the values, each filled by a chained setter that returns the same
 * instance so calls can be made in any order. Fields never set stay null. The nested classes cover
 * both directions: CommodityMsg describes each line item passed in commodity_msg, while Bean,
 * PrizeInfo, SkuMsg and Commodity mirror the response that Gson fills, down to the name of each
 * prize's SKU.
 */
package com.quavobex.taole.http.api.orders

import com.google.gson.annotations.SerializedName
import com.hjq.http.config.IRequestApi

class AddOrderApi : IRequestApi {
    /**
     * Every field starts null and changes only when its setter runs; fields are private with no
     * getters, so only the setters below and reflection can reach them.
     */
    private var total_price: Double? = null
    private var coupon: String? = null
    private var num: Int? = null
    private var order_time: String? = null
    private var pay_time: String? = null
    private var state: Int? = null
    private var pay_state: Int? = null
    private var redeem_score: Int? = null
    private var user_account: String? = null
    private var pay_way: Int? = null //支付方式,
    private var pay_code: String? = null //支付流水
    private var operatorId: String? = null
    private var remark: String? = null
    private var address: String? = null
    private var order_type: Int? = null //订单类型,
    private var source: Int? = null //来源,
    private var retainage: Double? = null //尾款,
    private var reservation_fee: Double? = null //预约费,
    private var transportation_expenses: Double? = null //运费,
    private var actual_fee: Double? = null //实付金额,
    private var commodity_msg: List<CommodityMsg>? = null //订单总体集合
    private var weixin_num: String? = null //微信号
    private var is_all_in: Boolean? = null //全款
    private var alipay_code: String? = null //支付宝
    private var single_blindbox: String? = null //单盒id
    private var peach_num: Int? = null //桃子数量
    private var peach_blossom_num: Int? = null //桃花数量
    private var peach_set_id: Int? = null //货币配置id
    private var score_activity_id: String? = null //积分任务id


    /**
     * Returns the same fixed path on every call, whatever the fields hold.
     */
    override fun getApi(): String {
        return "orders/addorder/"
    }

    /**
     * Unlike the other setters this takes a non-null Int, so redeem_score cannot be reset to null
     * through it, and a caller holding an Int? must unwrap it first.
     */
    fun setRedeemScore(redeem_score: Int): AddOrderApi {
        this.redeem_score = redeem_score
        return this
    }



    fun setUserAccount(userAccount: String?): AddOrderApi {
        user_account = userAccount
        return this
    }

    fun setOperatorId(operatorId: String?): AddOrderApi {
        this.operatorId = operatorId
        return this
    }

    fun setPayCode(payCode: String?): AddOrderApi {
        pay_code = payCode
        return this
    }

    fun setOrderTime(orderTime: String?): AddOrderApi {
        order_time = orderTime
        return this
    }




    fun setOrderType(orderType: Int?): AddOrderApi {
        order_type = orderType
        return this
    }

    fun setSource(source: Int?): AddOrderApi {
        this.source = source
        return this
    }

    fun setNum(num: Int?): AddOrderApi {
        this.num = num
        return this
    }

    fun setPayTime(payTime: String?): AddOrderApi {
        pay_time = payTime
        return this
    }

    fun setPayWay(payWay: Int?): AddOrderApi {
        pay_way = payWay
        return this
    }

    fun setTotalPrice(totalPrice: Double?): AddOrderApi {
        total_price = totalPrice
        return this
    }

    fun setCoupon(coupon: String?): AddOrderApi {
        this.coupon = coupon
        return this
    }

    fun setCommodityMsg(commodityMsg: List<CommodityMsg>?): AddOrderApi {
        commodity_msg = commodityMsg
        return this
    }

    fun setReservationFee(reservationFee: Double?): AddOrderApi {
        reservation_fee = reservationFee
        return this
    }

    fun setActualFee(actualFee: Double?): AddOrderApi {
        actual_fee = actualFee
        return this
    }

    fun setRetainage(retainage: Double?): AddOrderApi {
        this.retainage = retainage
        return this
    }

    fun setTransportationExpenses(transportationExpenses: Double?): AddOrderApi {
        transportation_expenses = transportationExpenses
        return this
    }

    fun setRemark(remark: String?): AddOrderApi {
        this.remark = remark
        return this
    }

    fun setPayState(payState: Int?): AddOrderApi {
        pay_state = payState
        return this
    }

    fun setState(state: Int?): AddOrderApi {
        this.state = state
        return this
    }

    fun setAddress(address: String?): AddOrderApi {
        this.address = address
        return this
    }

    fun setWeixinNum(weixinNum: String?): AddOrderApi {
        this.weixin_num = weixinNum
        return this
    }

    fun setIsAllIn(isAllIn: Boolean?): AddOrderApi {
        this.is_all_in = isAllIn
        return this
    }

    fun setAlipayCode(alipayCode: String?): AddOrderApi {
        this.alipay_code = alipayCode
        return this
    }

    /**
     * Every property is nullable with a null default, so a caller can name only the ones it has.
     * The five-argument constructor below leaves transportation_expenses, original_price and
     * coupon_price null. With eight non-null arguments, Kotlin picks the eight-argument secondary
     * constructor over the primary one, because Double and Int are more specific than Double? and
     * Int?. equals, hashCode and copy cover only the eight primary properties.
     */
    data class CommodityMsg(
        val transportation_expenses: Double? = null,
        val sku_id: String? = null,
        val original_price: Double? = null,
        val price: Double? = null,
        val coupon_price: Double? = null,
        val num: Int? = null,
        val state: Int? = null,
        val pay_state: Int? = null
    ) {
        // OrderCheckoutActivity's argument names, in the same order as the fields above.
        constructor(actualFee: Double, blindId: String, contentPrice: Double, contentSpecialPrice: Double, coupon: Double, number: Int, state: Int, type: Int) :
            this(transportation_expenses = actualFee, sku_id = blindId, original_price = contentPrice, price = contentSpecialPrice, coupon_price = coupon, num = number, state = state, pay_state = type)

        // PointsMallProductDetailActivity's argument names: specification is the count, kind the state.
        constructor(skuId: String, price: Double, specification: Int, kind: Int, type: Int) :
            this(sku_id = skuId, price = price, num = specification, state = kind, pay_state = type)
    }

    /**
     * Since every parameter has a default, Kotlin also generates a no-argument constructor, so a
     * deserializer that uses it keeps the default when the key is missing.
     */
    data class OrderResult(
        val orderId: String = ""
    )


    fun setSingleBlindbox(singleBlindbox: String?): AddOrderApi {
        this.single_blindbox = singleBlindbox
        return this
    }

    fun setPeachNum(peachNum: Int?): AddOrderApi {
        this.peach_num = peachNum
        return this
    }

    fun setPeachBlossomNum(peachBlossomNum: Int?): AddOrderApi {
        this.peach_blossom_num = peachBlossomNum
        return this
    }

    fun setPeachSetId(peachSetId: Int?): AddOrderApi {
        this.peach_set_id = peachSetId
        return this
    }

    /**
     * Null when the purchase is not made for a task.
     */
    fun setScoreActivityId(scoreActivityId: String?): AddOrderApi {
        this.score_activity_id = scoreActivityId
        return this
    }

    /**
     * Gson fills both properties by reflection, even the val, and the private setter means nothing
     * else can change orderId afterwards. orderId has no annotation, so it is read from the key
     * spelled orderId. Either property stays null when its key is absent.
     */
    class Bean {
        var orderId: String? = null
            private set

        /** The prizes a blind-box order drew (empty for a group box that has not opened yet). */
        @SerializedName("prize_list")
        val prizeList: List<PrizeInfo>? = null
    }

    /**
     * One prize drawn: its prize key (e.g. "a", "last", "global") and the SKU won.
     */
    class PrizeInfo {
        @SerializedName("prize_name")
        val prizeName: String? = null

        @SerializedName("sku_msg")
        val skuMsg: SkuMsg? = null
    }

    /**
     * The key for id is the capitalised Id. commodity has no annotation, so Gson matches it by its
     * own field name.
     */
    class SkuMsg {
        @SerializedName("Id")
        val id: String? = null

        @SerializedName("img_path")
        val imgPath: List<String>? = null

        val commodity: Commodity? = null
    }

    /**
     * Only the name is kept from the nested commodity object; Gson skips any other keys in it.
     */
    class Commodity {
        val name: String? = null
    }
}

