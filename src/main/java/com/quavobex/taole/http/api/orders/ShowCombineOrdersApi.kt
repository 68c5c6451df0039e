/*
 * Describes a paged query to orders/showcombineorders/ and the response model it maps into.
 * Callers chain setters to fill optional filter and paging fields, each left null until set, and
 * the response is read as a Bean holding a list of OrderData plus a Pagination. Each OrderData is
 * either a plain commodity order or a prize structure that groups SkuOrderData entries under a
 * prize name, and isPrizeStructure decides which. Many members pair a Kotlin property with a
 * hand-written getter and use JvmName so both compile side by side.
 */
package com.quavobex.taole.http.api.orders

import com.hjq.http.config.IRequestApi

class ShowCombineOrdersApi : IRequestApi {

    override fun getApi(): String {
        return "orders/showcombineorders/"
    }

    // 参数字段使用与后端一致的蛇形命名
    private var page: Int? = null
    /**
     * Every request field is nullable and stays null until its setter runs, so an unset filter
     * simply carries no value.
     */
    private var per_page: Int? = null
    /**
     * A list, so one query can ask for several order types at once.
     */
    private var order_type: List<Int>? = null
    private var sort_type: String? = null  // 排序字段
    /**
     * The order state filter takes a list of codes, while sku_state below takes a single code.
     */
    private var state: List<Int>? = null  // 订单状态参数
    private var sku_state: Int? = null  // SKU状态参数

    /**
     * 设置页面参数
     */
    fun setPageParams(page: Int, perPage: Int): ShowCombineOrdersApi {
        // Writes the same two fields as setPage and setPerPage, so whichever setter is called last
        // decides the value.
        this.page = page
        this.per_page = perPage
        return this
    }

    /**
     * 设置页码
     */
    fun setPage(page: Int): ShowCombineOrdersApi {
        this.page = page
        return this
    }

    /**
     * 设置每页条数
     */
    fun setPerPage(perPage: Int): ShowCombineOrdersApi {
        this.per_page = perPage
        return this
    }

    /**
     * 设置订单类型
     */
    fun setOrderType(orderType: List<Int>): ShowCombineOrdersApi {
        this.order_type = orderType
        return this
    }

    /**
     * 设置排序类型
     */
    fun setSortType(sortType: String): ShowCombineOrdersApi {
        this.sort_type = sortType
        return this
    }

    /**
     * 设置订单状态参数
     */
    fun setState(state: List<Int>): ShowCombineOrdersApi {
        this.state = state
        return this
    }

    /**
     * 设置SKU状态参数
     */
    fun setSkuState(skuState: Int): ShowCombineOrdersApi {
        this.sku_state = skuState
        return this
    }

    /**
     * Root of the response: the order list for the requested page and the paging info that
     * describes it.
     */
    class Bean {
        /**
         * A property named orderData would compile to getOrderData(), clashing with the
         * hand-written method below; JvmName renames its JVM getter to orderData() so both exist.
         */
        val orderData: List<OrderData>? @JvmName("orderData") get() = getOrderData()

        private var order_data: List<OrderData>? = null
        /**
         * Same clash avoidance: the property getter becomes pagination() on the JVM, leaving
         * getPagination() free for the explicit method.
         */
        @get:JvmName("pagination") var pagination: Pagination? = null

        fun getOrderData(): List<OrderData>? {
            return order_data
        }

        fun getPagination(): Pagination? {
            return pagination
        }

        override fun toString(): String {
            // Logs only the size of the order list, not its entries; a missing list prints as
            // null.
            return "ShowCombineOrdersBean(orderData=${order_data?.size}, pagination=$pagination)"
        }

        /**
         * One entry of the order list; its fields serve both the plain order shape and the prize
         * shape, and the unused group stays at defaults.
         */
        class OrderData {
            val id: String? @JvmName("id") get() = getId()
            val imgPath: List<String>? @JvmName("imgPath") get() = getImgPath()
            val odList: List<OrderDetail>? @JvmName("odList") get() = getOdList()
            val odlId: String? @JvmName("odlId") get() = getOdlId()
            val prizeName: String? @JvmName("prizeName") get() = getPrizeName()
            val skuOd: List<SkuOrderData>? @JvmName("skuOd") get() = getSkuOd()
            /**
             * Non-null Int, so a missing sum_num reads as 0 rather than null.
             */
            val sumNum: Int @JvmName("sumNum") get() = getSumNum()
            /**
             * A property named isPrizeStructure gets the JVM getter isPrizeStructure(), the same
             * signature as the function below; JvmName renames it to prizeStructure().
             */
            val isPrizeStructure: Boolean @JvmName("prizeStructure") get() = isPrizeStructure()

            private var Id: String? = null
            @get:JvmName("commodity") var commodity: Commodity? = null
            /**
             * Primitive defaults mean price, market_price and the counts read as 0 when never
             * assigned, which cannot be told apart from a real zero.
             */
            @get:JvmName("price") var price: Double = 0.0
            private var market_price: Double = 0.0
            @get:JvmName("state") var state: Int = 0
            private var img_path: List<String>? = null
            @get:JvmName("specification") var specification: String? = null  // 商品规格
            private var blindbox_lockin_num: Int = 0
            private var goods_lockin_num: Int = 0
            private var lottery_draw: List<Any>? = null
            private var blindbox_num: Int = 0
            private var activity: List<Any>? = null
            private var available_num: Int = 0
            private var total_num: Int = 0
            /**
             * Only OrderData has sum_num; SkuOrderData carries the same counts except this one.
             */
            private var sum_num: Int = 0
            private var odl_id: String? = null
            private var od_list: List<OrderDetail>? = null
            // 奖品结构中的 SKU 订单数据
            private var sku_od: List<SkuOrderData>? = null
            // 奖品名称
            private var prize_name: String? = null

            fun getId(): String? {
                return Id
            }

            fun getOdlId(): String? {
                return odl_id
            }

            fun getActivity(): List<Any>? {
                return activity
            }

            fun getAvailableNum(): Int {
                return available_num
            }

            fun getBlindboxLockinNum(): Int {
                return blindbox_lockin_num
            }

            fun getBlindboxNum(): Int {
                return blindbox_num
            }

            fun getCommodity(): Commodity? {
                return commodity
            }

            fun getGoodsLockinNum(): Int {
                return goods_lockin_num
            }

            fun getImgPath(): List<String>? {
                return img_path
            }

            fun getLotteryDraw(): List<Any>? {
                return lottery_draw
            }

            fun getMarketPrice(): Double {
                return market_price
            }

            fun getOdList(): List<OrderDetail>? {
                return od_list
            }

            fun getPrice(): Double {
                return price
            }

            fun getSpecification(): String? {
                return specification
            }

            fun getState(): Int {
                return state
            }

            fun getSumNum(): Int {
                return sum_num
            }

            fun getTotalNum(): Int {
                return total_num
            }

            fun getPrizeName(): String? {
                return prize_name
            }

            fun getSkuOd(): List<SkuOrderData>? {
                return sku_od
            }

            /**
             * 判断是否为奖品结构
             * 条件：prizeName 不为 null 且 skuOd 不为 null
             */
            fun isPrizeStructure(): Boolean {
                // Both fields must be non-null: prize_name set with sku_od null gives false, and
                // an empty sku_od list with a prize_name still gives true.
                return prize_name != null && sku_od != null
            }

            override fun toString(): String {
                // Picks the summary by shape, so a prize structure prints its name and SKU count
                // instead of commodity and price.
                return if (isPrizeStructure()) {
                    "OrderData(prizeName=$prize_name, skuOdCount=${sku_od?.size})"
                } else {
                    "OrderData(id=$Id, commodity=${commodity?.getName()}, price=$price, sumNum=$sum_num, state=$state)"
                }
            }
        }

        /**
         * 嵌套结构：SKU订单数据
         */
        class SkuOrderData {
            /**
             * Mirrors OrderData minus sum_num, prize_name and sku_od, so a SKU entry has no prize
             * fields of its own and cannot nest further SKU data.
             */
            val id: String? @JvmName("id") get() = getId()
            val imgPath: List<String>? @JvmName("imgPath") get() = getImgPath()
            val odList: List<OrderDetail>? @JvmName("odList") get() = getOdList()
            val odlId: String? @JvmName("odlId") get() = getOdlId()

            private var Id: String? = null
            @get:JvmName("commodity") var commodity: Commodity? = null
            @get:JvmName("price") var price: Double = 0.0
            private var market_price: Double = 0.0
            @get:JvmName("state") var state: Int = 0
            private var img_path: List<String>? = null
            @get:JvmName("specification") var specification: String? = null
            private var blindbox_lockin_num: Int = 0
            private var goods_lockin_num: Int = 0
            private var lottery_draw: List<Any>? = null
            private var blindbox_num: Int = 0
            private var activity: List<Any>? = null
            private var available_num: Int = 0
            private var total_num: Int = 0
            private var odl_id: String? = null
            private var od_list: List<OrderDetail>? = null

            fun getId(): String? {
                return Id
            }

            fun getOdlId(): String? {
                return odl_id
            }

            fun getActivity(): List<Any>? {
                return activity
            }

            fun getAvailableNum(): Int {
                return available_num
            }

            fun getBlindboxLockinNum(): Int {
                return blindbox_lockin_num
            }

            fun getBlindboxNum(): Int {
                return blindbox_num
            }

            fun getCommodity(): Commodity? {
                return commodity
            }

            fun getGoodsLockinNum(): Int {
                return goods_lockin_num
            }

            fun getImgPath(): List<String>? {
                return img_path
            }

            fun getLotteryDraw(): List<Any>? {
                return lottery_draw
            }

            fun getMarketPrice(): Double {
                return market_price
            }

            fun getOdList(): List<OrderDetail>? {
                return od_list
            }

            fun getPrice(): Double {
                return price
            }

            fun getSpecification(): String? {
                return specification
            }

            fun getState(): Int {
                return state
            }

            fun getTotalNum(): Int {
                return total_num
            }

            override fun toString(): String {
                // Leaves out img_path, od_list and the count fields; a missing commodity prints as
                // null.
                return "SkuOrderData(id=$Id, commodity=${commodity?.getName()}, price=$price, state=$state)"
            }
        }

        /**
         * Shared by OrderData and SkuOrderData; the same property-plus-getter pattern applies,
         * with JvmName only where a property would clash.
         */
        class Commodity {
            val id: String? @JvmName("id") get() = getId()

            private var Id: String? = null         // commodity ID
            @get:JvmName("name") var name: String? = null       // 商品名称
            /**
             * Nullable here, unlike the Int state on orders, so an absent commodity state stays
             * null instead of 0.
             */
            @get:JvmName("state") var state: Int? = null

            fun getId(): String? {
                return Id
            }

            fun getName(): String? {
                return name
            }

            fun getState(): Int? {
                return state
            }

            override fun toString(): String {
                return "Commodity(id=$Id, name=$name)"
            }
        }

        /**
         * One detail row inside od_list, keyed by od_id and tied back through odl_id.
         */
        class OrderDetail {
            val odId: String? @JvmName("odId") get() = getOdId()
            val odState: Int @JvmName("odState") get() = getOdState()
            val odlId: String? @JvmName("odlId") get() = getOdlId()

            private var od_id: String? = null    // 订单详情ID
            /**
             * Defaults to 0 when absent, so 0 cannot be told apart from a missing state.
             */
            private var od_state: Int = 0        // 订单详情状态
            private var odl_id: String? = null

            fun getOdId(): String? {
                return od_id
            }

            fun getOdState(): Int {
                return od_state
            }

            fun getOdlId(): String? {
                return odl_id
            }

            override fun toString(): String {
                return "OrderDetail(odId=$od_id, odState=$od_state, odlId=$odl_id)"
            }
        }



        /**
         * Starts at page 1 of 1 with 30 per page and 0 total, so a response without pagination
         * still reads as a single page.
         */
        class Pagination {
            @get:JvmName("page") var page: Int = 1      // 当前页码
            @get:JvmName("pages") var pages: Int = 1    // 总页数
            /**
             * Has no public property, so getPerPage is its only reader.
             */
            private var per_page: Int = 30 // 每页条数
            @get:JvmName("total") var total: Int = 0    // 总数量

            fun getPage(): Int {
                return page
            }

            fun getPages(): Int {
                return pages
            }

            fun getPerPage(): Int {
                return per_page
            }

            fun getTotal(): Int {
                return total
            }

            override fun toString(): String {
                return "Pagination(page=$page, pages=$pages, perPage=$per_page, total=$total)"
            }
        }
    }
}
