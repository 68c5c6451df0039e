/*
 * Describes the blind-box order list request and the nested models of its reply. A caller builds
 * the request with chainable setters for the user id, order types and states, and getApi gives the
 * endpoint path. The reply is a Bean, which is a list of BlindBoxOrder. Each order points to a
 * SingleBlindBox and holds CommodityMsg entries, and each entry links to an Address and a Sku,
 * with the Sku linking on to a Commodity. The models only expose getters, and nothing here assigns
 * their fields, so any field a reply leaves out reads as null.
 */
package com.quavobex.taole.http.api.orders

import com.hjq.http.config.IRequestApi

/**
 * 获取盲盒订单列表
 */
class BlindBoxOrderListApi : IRequestApi {

    /**
     * Path only, with no host, so it is relative to whatever server the http library is set up
     * with.
     */
    override fun getApi(): String {
        return "orders/showorderlist/"
    }

    /**
     * Filters are lists, so several order types or states can go in one request; each stays null
     * until its setter runs.
     */
    private var order_type: List<Int>? = null
    private var state: List<Int>? = null
    /**
     * Nullable because setUserId accepts null, which clears an id set earlier.
     */
    private var user_id: String? = null

    /**
     * Each setter returns this so calls chain, e.g.
     * BlindBoxOrderListApi().setUserId(u).setOrderType(listOf(1)).setState(listOf(0)).
     */
    fun setUserId(userId: String?): BlindBoxOrderListApi {
        this.user_id = userId
        return this
    }

    /**
     * Stores the caller's list reference without copying, so later changes to a mutable list
     * passed in also change this request.
     */
    fun setOrderType(orderTypes: List<Int>): BlindBoxOrderListApi {
        order_type = orderTypes
        return this
    }

    /**
     * The parameter shadows the field, hence this.state on the left side.
     */
    fun setState(state: List<Int>): BlindBoxOrderListApi {
        this.state = state
        return this
    }

    /**
     * Only the user id can be read back; order_type and state have setters but no getters here.
     */
    fun getUserId(): String? {
        return user_id
    }

    /**
     * 地址信息数据模型
     */
    class Address {
        /**
         * Capitalised Id is the field that getId returns. No field in this class has a setter, so
         * values only arrive by reflection.
         */
        private var Id: String? = null
        private var address_user_account: String? = null
        private var area: String? = null
        private var city: String? = null
        private var detail_address: String? = null
        /**
         * Boxed Boolean, so an absent value stays null and can be told apart from false.
         */
        private var is_default: Boolean? = null
        private var operate_time: String? = null
        private var province: String? = null
        private var recipient: String? = null
        private var recipient_tel: String? = null
        private var state: Int? = null

        fun getId(): String? = Id
        fun getAddressUserAccount(): String? = address_user_account
        fun getArea(): String? = area
        fun getCity(): String? = city
        fun getDetailAddress(): String? = detail_address
        fun getIsDefault(): Boolean? = is_default
        fun getOperateTime(): String? = operate_time
        fun getProvince(): String? = province
        fun getRecipient(): String? = recipient
        fun getRecipientTel(): String? = recipient_tel
        fun getState(): Int? = state
    }

    /**
     * 商品信息数据模型
     */
    class Commodity {
        val id: String? @JvmName("id") get() = getId()

        private var Id: String? = null
        private var add_time: String? = null
        private var available_num: Int? = null
        private var blindbox_lockin_num: Int? = null
        private var blindbox_num: Int? = null
        private var brand: String? = null
        private var classification: Int? = null
        private var goods_lockin_num: Int? = null
        private var module: Int? = null
        /**
         * Unlike the other fields, name is a public var that Kotlin code can assign. Its getter is
         * renamed to name() so it does not clash with getName(), and its setter keeps the default
         * name setName.
         */
        @get:JvmName("name") var name: String? = null
        private var parameter: String? = null
        private var platform: String? = null
        private var presale_date: String? = null
        private var previous_id: Int? = null
        /**
         * Nullable Double, so callers must handle null before doing arithmetic with the price.
         */
        private var sell_price: Double? = null
        private var short_name: String? = null
        private var state: Int? = null
        private var tag: List<String>? = null
        private var total_num: Int? = null

        fun getId(): String? = Id
        fun getAddTime(): String? = add_time
        fun getAvailableNum(): Int? = available_num
        fun getBlindboxLockinNum(): Int? = blindbox_lockin_num
        fun getBlindboxNum(): Int? = blindbox_num
        fun getBrand(): String? = brand
        fun getClassification(): Int? = classification
        fun getGoodsLockinNum(): Int? = goods_lockin_num
        fun getModule(): Int? = module
        fun getName(): String? = name
        fun getParameter(): String? = parameter
        fun getPlatform(): String? = platform
        fun getPresaleDate(): String? = presale_date
        fun getPreviousId(): Int? = previous_id
        fun getSellPrice(): Double? = sell_price
        fun getShortName(): String? = short_name
        fun getState(): Int? = state
        fun getTag(): List<String>? = tag
        fun getTotalNum(): Int? = total_num
    }

    /**
     * 单个盲盒数据模型
     */
    class SingleBlindBox {
        private var Id: String? = null
        private var name: String? = null
        private var single_blindbox_id: String? = null

        fun getId(): String? = Id
        fun getName(): String? = name
        fun getSingleBlindboxId(): String? = single_blindbox_id
    }

    /**
     * SKU（商品单品）数据模型
     */
    class Sku {
        val id: String? @JvmName("id") get() = getId()
        val imgPath: List<String>? @JvmName("imgPath") get() = getImgPath()

        private var Id: String? = null
        private var available_num: Int? = null
        private var blindbox_lockin_num: Int? = null
        private var blindbox_num: Int? = null
        /**
         * A nested Commodity, so a Sku reaches product-level data such as brand or name through
         * getCommodity().
         */
        private var commodity: BlindBoxOrderListApi.Commodity? = null
        private var goods_lockin_num: Int? = null
        private var img_path: List<String>? = null
        /**
         * Typed List<Any>, so elements come back untyped and the reader must cast them.
         */
        private var lottery_draw: List<Any>? = null
        private var market_price: Double? = null
        /**
         * price and specification are public vars, like Commodity.name. Their getters are renamed
         * to price() and specification() because getPrice() and getSpecification() below already
         * use those JVM names.
         */
        @get:JvmName("price") var price: Double? = null
        @get:JvmName("specification") var specification: String? = null
        private var state: Int? = null
        private var total_num: Int? = null

        fun getId(): String? = Id
        fun getAvailableNum(): Int? = available_num
        fun getBlindboxLockinNum(): Int? = blindbox_lockin_num
        fun getBlindboxNum(): Int? = blindbox_num
        fun getCommodity(): BlindBoxOrderListApi.Commodity? = commodity
        fun getGoodsLockinNum(): Int? = goods_lockin_num
        fun getImgPath(): List<String>? = img_path
        fun getLotteryDraw(): List<Any>? = lottery_draw
        fun getMarketPrice(): Double? = market_price
        fun getPrice(): Double? = price
        fun getSpecification(): String? = specification
        fun getState(): Int? = state
        fun getTotalNum(): Int? = total_num
    }

    /**
     * 商品消息数据模型（支付状态、物流信息、物流金额）
     */
    class CommodityMsg {
        /**
         * Renamed JVM getter prizeName() forwards to getPrizeName(), avoiding a clash with that
         * function's signature.
         */
        val prizeName: String? @JvmName("prizeName") get() = getPrizeName()

        private var Id: String? = null
        /**
         * Each message carries its own delivery address, so entries of one order can hold
         * different addresses.
         */
        private var address: BlindBoxOrderListApi.Address? = null
        private var confirm_receipt_time: String? = null
        private var coupon_price: Double? = null
        /**
         * logistics and promotion are typed Any, so their structure is not modelled and readers
         * must cast.
         */
        private var logistics: List<Any>? = null
        private var main_order: String? = null
        private var num: Int? = null
        private var original_price: Double? = null
        private var pay_state: Int? = null
        private var pickup_time: String? = null
        private var price: Double? = null
        private var prize_name: String? = null
        private var promotion: Any? = null
        private var refund_time: String? = null
        private var remark: String? = null
        private var send_out_num: Int? = null
        /**
         * Link from the message to the Sku, and through it to the Commodity.
         */
        private var sku: BlindBoxOrderListApi.Sku? = null
        private var state: Int? = null
        /**
         * camelCase, unlike its snake_case neighbours; getTransportationId reads exactly this
         * field.
         */
        private var transportationId: String? = null
        private var transportation_expenses: Double? = null
        private var un_send_out: Int? = null
        private var update_time: String? = null
        private var user_account: String? = null

        fun getId(): String? = Id
        fun getAddress(): BlindBoxOrderListApi.Address? = address
        fun getConfirmReceiptTime(): String? = confirm_receipt_time
        fun getCouponPrice(): Double? = coupon_price
        fun getLogistics(): List<Any>? = logistics
        fun getMainOrder(): String? = main_order
        fun getNum(): Int? = num
        fun getOriginalPrice(): Double? = original_price
        fun getPayState(): Int? = pay_state
        fun getPickupTime(): String? = pickup_time
        fun getPrice(): Double? = price
        fun getPrizeName(): String? = prize_name
        fun getPromotion(): Any? = promotion
        fun getRefundTime(): String? = refund_time
        fun getRemark(): String? = remark
        fun getSendOutNum(): Int? = send_out_num
        fun getSku(): BlindBoxOrderListApi.Sku? = sku
        fun getState(): Int? = state
        fun getTransportationId(): String? = transportationId
        fun getTransportationExpenses(): Double? = transportation_expenses
        fun getUnSendOut(): Int? = un_send_out
        fun getUpdateTime(): String? = update_time
        fun getUserAccount(): String? = user_account
    }

    /**
     * 盲盒订单数据模型
     */
    class BlindBoxOrder {
        /**
         * The element type of Bean; per-item details sit in commodity_msg, not in the order's
         * top-level fields.
         */
        private var Id: String? = null
        private var actual_fee: Double? = null
        private var commodity_msg: List<BlindBoxOrderListApi.CommodityMsg>? = null
        /**
         * coupon and lotterydraw are untyped Any and lottery_draw_code is a List<Any>, so callers
         * must inspect and cast them.
         */
        private var coupon: Any? = null
        private var lottery_draw_code: List<Any>? = null
        private var lotterydraw: Any? = null
        private var num: Int? = null
        private var order_time: String? = null
        private var order_type: Int? = null
        private var pay_code: String? = null
        private var pay_state: Int? = null
        private var pay_time: String? = null
        private var pay_way: Int? = null
        private var related_odl: String? = null
        private var remark: String? = null
        private var reservation_fee: Double? = null
        private var retainage: Double? = null
        private var scores: Double? = null
        /**
         * Links the order to the single blind box it was placed for.
         */
        private var single_blindbox: BlindBoxOrderListApi.SingleBlindBox? = null
        private var source: Int? = null
        private var state: Int? = null
        private var total_price: Double? = null
        private var transportation_expenses: Double? = null
        private var update_time: String? = null
        private var user_account: String? = null
        private var weixin_num: String? = null

        fun getId(): String? = Id
        fun getActualFee(): Double? = actual_fee
        fun getCommodityMsg(): List<BlindBoxOrderListApi.CommodityMsg>? = commodity_msg
        fun getCoupon(): Any? = coupon
        fun getLotteryDrawCode(): List<Any>? = lottery_draw_code
        fun getLotterydraw(): Any? = lotterydraw
        fun getNum(): Int? = num
        fun getOrderTime(): String? = order_time
        fun getOrderType(): Int? = order_type
        fun getPayCode(): String? = pay_code
        fun getPayState(): Int? = pay_state
        fun getPayTime(): String? = pay_time
        fun getPayWay(): Int? = pay_way
        fun getRelatedOdl(): String? = related_odl
        fun getRemark(): String? = remark
        fun getReservationFee(): Double? = reservation_fee
        fun getRetainage(): Double? = retainage
        fun getScores(): Double? = scores
        fun getSingleBlindbox(): BlindBoxOrderListApi.SingleBlindBox? = single_blindbox
        fun getSource(): Int? = source
        fun getState(): Int? = state
        fun getTotalPrice(): Double? = total_price
        fun getTransportationExpenses(): Double? = transportation_expenses
        fun getUpdateTime(): String? = update_time
        fun getUserAccount(): String? = user_account
        fun getWeixinNum(): String? = weixin_num
    }

    /**
     * The reply is a list of orders. Because Bean subclasses ArrayList<BlindBoxOrder>, the element
     * type stays visible at runtime through its generic superclass, which a plain
     * List<BlindBoxOrder> would lose to erasure.
     */
    class Bean : ArrayList<BlindBoxOrder>()
}
