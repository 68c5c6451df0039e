package com.quavobex.taole.http.api.order

import com.google.gson.annotations.SerializedName
import com.hjq.http.config.IRequestApi

/**
 * Blind-box purchase: creates a blind-box order (order_type 1) on orders/addorder/ and draws its prizes.
 * Beside the fields of the mall order (orders.AddOrderApi) it carries the single box drawn from, the peach
 * and peach-blossom amounts of a peach or mixed payment with their currency allocation, and the task
 * (score activity) the purchase counts for. The library builds parameters from these fields, so each field
 * name is the key sent and must not be renamed.
 */
class AddOrderApi : IRequestApi {
    private var total_price: Double? = null
    private var coupon: String? = null
    private var num: Int? = null
    private var order_time: String? = null
    private var pay_time: String? = null
    private var state: Int? = null
    private var pay_state: Int? = null
    private var user_account: String? = null
    private var pay_way: Int? = null //支付方式,1微信 2支付宝 3桃子
    private var pay_code: String? = null //支付流水
    private var remark: String? = null
    private var address: String? = null
    private var order_type: Int? = null //订单类型,
    private var source: Int? = null //来源,
    private var retainage: Double? = null //尾款,
    private var reservation_fee: Double? = null //预约费,
    private var transportation_expenses: Double? = null //运费,
    private var actual_fee: Double? = null //实付金额,
    private var weixin_num: String? = null //微信号
    private var is_all_in: Boolean? = null //全收
    private var single_blindbox: String? = null //单盒id
    private var peach_num: Int? = null //桃子数量
    private var peach_blossom_num: Int? = null //桃花数量
    private var peach_set_id: Int? = null //货币配置id
    private var score_activity_id: String? = null //积分任务id

    override fun getApi(): String {
        return "orders/addorder/"
    }

    fun setUserAccount(userAccount: String?): AddOrderApi {
        user_account = userAccount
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

    /**
     * True draws everything left in the single box.
     */
    fun setIsAllIn(isAllIn: Boolean?): AddOrderApi {
        this.is_all_in = isAllIn
        return this
    }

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
     * The order made and the prizes drawn for it (empty for a group box that has not opened yet).
     */
    class Bean {
        val orderId: String? = null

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

    class SkuMsg {
        @SerializedName("Id")
        val id: String? = null

        @SerializedName("img_path")
        val imgPath: List<String>? = null

        val commodity: Commodity? = null
    }

    class Commodity {
        val name: String? = null
    }
}
