/*
 * Describes a request to the orders/showorderlist/ endpoint together with the nested classes that
 * model its reply. Filters are held in private snake_case fields; both the camelCase properties
 * and the chainable set methods read and write those same fields, so either style can be used on
 * one instance. On the reply side, Bean holds a list of OrderData and a Pagination. Each order
 * carries CommodityMsg lines, and each line links an Address, a Sku with its Commodity, and
 * Logistics records.
 */
package com.quavobex.taole.http.api.orders

import com.hjq.http.config.IRequestApi

/**
 * All filters start as null. Only the fields a caller sets hold a value.
 */
class ShowOrderListApi : IRequestApi {
    var blindDrawWayName: String?
        @JvmName("blindDrawWayName") get() = blind_draw_way_name
        @JvmName("blindDrawWayName") set(value) { blind_draw_way_name = value }
    var perPage: Int?
        @JvmName("perPage") get() = per_page
        @JvmName("perPage") set(value) { per_page = value }
    /**
     * Unlike the other properties, the getter goes through getUserId() instead of reading user_id
     * directly. The setter still writes the field directly.
     */
    var userId: String?
        @JvmName("userId") get() = getUserId()
        @JvmName("userId") set(value) { user_id = value }
    /**
     * The plural property is backed by the singular order_type field. It is the same list that
     * setOrderType and setOrderTypes assign.
     */
    var orderTypes: List<Int>?
        @JvmName("orderTypes") get() = order_type
        @JvmName("orderTypes") set(value) { order_type = value }
    var states: List<Int>?
        @JvmName("states") get() = state
        @JvmName("states") set(value) { state = value }

    private var user_id: String? = null
    private var order_type: List<Int>? = null
    /**
     * This is the only public filter field. Its setter is renamed to page on the JVM so that it
     * does not collide with setPage(Int).
     */
    @set:JvmName("page") var page: Int? = null
    private var per_page: Int? = null
    private var state: List<Int>? = null
    private var blind_draw_way_name: String? = null


    /**
     * Returns the endpoint path for this request. It is a constant and does not depend on any
     * filter value.
     */
    override fun getApi(): String {
        return "orders/showorderlist/"
    }

    /**
     * Each set method stores its argument and returns this, so calls can be chained before the
     * request is sent.
     */
    fun setUserId(userId: String): ShowOrderListApi {
        this.user_id = userId
        return this
    }

    /**
     * setOrderType and setOrderTypes do the same thing. Whichever is called last replaces the
     * list.
     */
    fun setOrderType(orderTypes: List<Int>): ShowOrderListApi {
        this.order_type = orderTypes
        return this
    }

    fun setOrderTypes(orderTypes: List<Int>): ShowOrderListApi {
        this.order_type = orderTypes
        return this
    }

    fun setPage(page: Int): ShowOrderListApi {
        this.page = page
        return this
    }

    fun setPerPage(perPage: Int): ShowOrderListApi {
        this.per_page = perPage
        return this
    }

    fun setStates(states: List<Int>): ShowOrderListApi {
        this.state = states
        return this
    }

    fun setBlindDrawWayName(blindDrawWayName: String): ShowOrderListApi {
        this.blind_draw_way_name = blindDrawWayName
        return this
    }

    fun getUserId(): String? {
        return user_id
    }


   /**
    * Top-level reply model. Its order list and pagination have no public setters.
    */
   class Bean{
       /**
        * Read-only view of order_data, exposed through getOrderData().
        */
       val orderData: List<OrderData>? @JvmName("orderData") get() = getOrderData()

       private var order_data: List<OrderData>? = null
       var pagination: Pagination? = null
           private set

       fun getOrderData(): List<OrderData>? {
           return order_data
       }

   }

    /**
     * One order. Every field is nullable, so readers must handle missing values.
     */
    class OrderData{
        val id: String? @JvmName("id") get() = Id

        var Id: String? = null
        var total_price:Double? = null
        var scores:Double? = null
        var weixin_num:String? = null
        var coupon:String? = null

        var retainage:Double? = null
        var reservation_fee:Double? = null

        var pay_code:String? = null
        var alipay_code:String? = null
        var pay_time:String? = null
        var lotterydraw:String? = null

        var order_time: String? = null
        var state:Int? = null
        var remark:String? = null
        var related_odl:String? = null
        var update_time:String? = null
        var user_account:String? = null

        var group_num:Int? = null
        var transportation_expenses:Double? = null
        var num:Int? = null
        var peach_blossom_num:Double? = null
        var peach_num:Double? = null
        var lottery_draw_code:List<String>? = null
        var actual_fee:Double? = null
        var pay_state:Int? = null
        var coupon_price:Double? = null
        var source:Int? = null
        var pay_way:Int? = null
        var order_type:Int? = null

        var single_blindbox:SingleBlindbox? = null

        var commodity_msg:List<CommodityMsg>? = null

        /**
         * Adds up num over all commodity lines. A null num counts as 0, and a null list gives 0.
         * Example: lines with num 2, null and 3 give 5.
         */
        fun getTotalCommodityCount(): Int {
            return commodity_msg?.sumOf { it.num ?: 0 } ?: 0
        }
    }
    /**
     * Unlike the other models, all of its fields are non-null constructor values. Equality and
     * hashing compare these five values. The derived id is not part of that comparison.
     */
    data class SingleBlindbox(
        val Id: String,
        val name: String,
        val draw_way_name: String,
        val single_blindbox_id: String,
        val sort: Int
    ) {
        val id: String @JvmName("id") get() = Id
    }

    /**
     * One commodity line of an order. It includes delivery address, SKU and any logistics entries.
     */
    class CommodityMsg{
        val id: String? @JvmName("id") get() = Id

        var main_order:String? = null
        var pickup_time:String? = null
        var confirm_receipt_time:String? = null
        var price:Double? = null
        var prize_name:String? = null
        var remark:String? = null
        var update_time:String? = null
        var user_account:String? = null
        var transportation_expenses:Double? = null
        var state:Int? = null
        var un_send_out:Int? = null
        var send_out_num:Int? = null
        var original_price:Double? = null
        var pay_state:Int? = null
        var num:Int? = null
        var coupon_price:Double? = null
        var Id:String? = null
        var transportationId:String? = null
        var refund_time:String? = null

        var address: Address? = null
        var sku: Sku? = null

        var logistics:List<Logistics>? = null
        var promotion:String? = null


    }

    class Logistics{
        var tracking_number:String? = null
        var company:String? = null
        var status:String? = null
        var remark:String? = null
        var Id:String? = null
        var update_time:String? = null
    }


    class Address{
        var province:String? = null
        var recipient_tel:String? = null
        var area:String? = null
        var city:String? = null
        var recipient:String? = null
        var operate_time:String? = null

        var state:Int? = null
        var detail_address:String? = null
        var Id:String? = null
        var address_user_account:String? = null
        var is_default:Boolean? = null


    }

    /**
     * Stock and pricing for one specification of a commodity.
     */
    class Sku{
        var commodity:Commodity? = null
        var state:Int? = null
        var lottery_draw:List<String>? = null


        var total_num:Int? = null
        var img_path:List<String>? = null
        var market_price:Double? = null
        var specification:String? = null
        var blindbox_lockin_num:Int? = null
        var price:Double? = null
        var goods_lockin_num:Int? = null
        var available_num:Int? = null
        var Id:String? = null
        var blindbox_num:Int? = null



        /**
         * Turns a dict-like specification string into a readable form. Example: {'color': 'red',
         * "size": 'L'} loses its braces and quotes, becomes color: red, size: L, and is split on
         * commas. The result is color-red，size-L. A null specification returns an empty string.
         */
        fun getFormattedSpecification(): String {
            return try {
                specification?.let {
                    // 移除所有花括号和引号，然后分割
                    val cleanSpec = it
                        .replace("{", "")
                        .replace("}", "")
                        .replace("'", "")
                        .replace("\"", "")

                    // 分割成键值对
                    val pairs = cleanSpec.split(",")
                    val formattedPairs = pairs.mapNotNull { pair ->
                        val keyValue = pair.split(":")
                        // A piece with no colon, or with more than one, is dropped. For example, a
                        // value such as 10:30 splits into three parts and is skipped.
                        if (keyValue.size == 2) {
                            val key = keyValue[0].trim()
                            val value = keyValue[1].trim()
                            "$key-$value"
                        } else {
                            null
                        }
                    }

                    // 用全角逗号连接所有键值对
                    if (formattedPairs.isNotEmpty()) {
                        formattedPairs.joinToString("，")
                    } else {
                        // This branch is reached only when no piece formed a pair. The original
                        // uncleaned string is returned.
                        it // 如果解析失败，返回原始字符串
                    }
                } ?: ""
            } catch (e: Exception) {
                // 如果解析出错，返回原始字符串
                specification ?: ""
            }
        }
    }





    class Commodity{
        var name:String? = null
        var previous_id:Int? = null
        var goods_lockin_num:Int? = null
        var sell_price:Double? = null
        var short_name:String? = null
        var classification:Int? = null
        var parameter:String? = null
        var add_time:String? = null
        var platform:String? = null
        var total_num:Int? = null

        var module:Int? = null
        var available_num:Int? = null
        var blindbox_lockin_num:Int? = null
        var blindbox_num:Int? = null
        var tag:List<String>? = null
        var state:Int? = null
        var brand:String? = null
        var presale_date:String? = null

        var Id:String? = null
    }


    /**
     * Paging data of the reply. All setters are private, so callers can only read it.
     */
    class Pagination {
        var page: Int? = null
            private set

        var pages: Int? = null
            private set

        private var per_page: Int? = null

        var total: Int? = null
            private set

        /**
         * per_page has no public property and is exposed only through this getter.
         */
        fun getPerPage(): Int? {
            return per_page
        }
    }
}
