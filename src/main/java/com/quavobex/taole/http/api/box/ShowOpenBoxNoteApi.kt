/*
 * Describes the products/showopenboxnote/ request, which carries a box id, a prize filter list and
 * paging values. Paging defaults to page 1 with 30 per page, and every value is set through a
 * chainable setter. PaginatedResponse wraps a list of Bean open-box records and a Pagination
 * block. Each Bean links an OpenNoteBox with its PrizeMsg counts, an OpenNoteSku with its
 * Commodity, and an OpenNoteUser. Across these types, snake_case fields sit behind camelCase
 * getters, and several types add read-only properties that forward to those getters; JvmName
 * renames keep the two from colliding on the JVM.
 */
package com.quavobex.taole.http.api.box

import com.hjq.http.config.IRequestApi

/**
 *    desc   : 开盒记录
 */
class ShowOpenBoxNoteApi : IRequestApi {
    override fun getApi(): String = "products/showopenboxnote/"

    /**
     * Unlike the other request classes, these fields are public var, so Kotlin also generates
     * plain setters for them alongside the chainable ones.
     */
    var box_id: String? = null
    var prize_list: List<String>? = null
    var page: Int = 1
    var per_page: Int = 30

    fun setBoxId(boxId: String?): ShowOpenBoxNoteApi {
        this.box_id = boxId
        return this
    }

    fun setPrizeList(prizeList: List<String>?): ShowOpenBoxNoteApi {
        this.prize_list = prizeList
        return this
    }

    // 与属性 page 的 setter 区分 JVM 签名
    @JvmName("setPage_2")
    fun setPage(page: Int): ShowOpenBoxNoteApi {
        this.page = page
        return this
    }

    /**
     * This one needs no rename, because the per_page property's generated setter is setPer_page.
     */
    fun setPerPage(perPage: Int): ShowOpenBoxNoteApi {
        this.per_page = perPage
        return this
    }

    /** 分页响应数据 */
    class PaginatedResponse {
        /**
         * This property views open_note. Without JvmName its getter would be getOpenNote(), the
         * same signature as the function below, so it compiles as openNote() and simply calls
         * getOpenNote.
         */
        val openNote: List<Bean>? @JvmName("openNote") get() = getOpenNote()

        private var open_note: List<Bean>? = null
        /**
         * page, pages and total are read straight from their public properties; only per_page goes
         * through getPerPage.
         */
        val pagination: Pagination? = null

        fun getOpenNote(): List<Bean>? = open_note
    }

    /** 分页信息 */
    class Pagination {
        val page: Int? = null
        private var per_page: Int? = null
        val pages: Int? = null
        val total: Int? = null

        fun getPerPage(): Int? = per_page
    }

    /** 返回实体 */
    class Bean {
        /**
         * Each forwarding property keeps its own name on the JVM, for example id() and
         * prizeType(), because getId(), getPrizeType() and the rest are already declared as
         * functions below.
         */
        val id: Int? @JvmName("id") get() = getId()
        val openBoxTime: String? @JvmName("openBoxTime") get() = getOpenBoxTime()
        val openNoteBox: OpenNoteBox? @JvmName("openNoteBox") get() = getOpenNoteBox()
        val openNoteSku: OpenNoteSku? @JvmName("openNoteSku") get() = getOpenNoteSku()
        val openNoteUser: OpenNoteUser? @JvmName("openNoteUser") get() = getOpenNoteUser()
        val prizeType: String? @JvmName("prizeType") get() = getPrizeType()

        /**
         * The backing fields keep their snake_case and capitalised spellings; only the getters and
         * forwarding properties use camelCase.
         */
        private var Id: Int? = null
        private var open_box_time: String? = null
        private var open_note_box: OpenNoteBox? = null
        private var open_note_sku: OpenNoteSku? = null
        private var open_note_user: OpenNoteUser? = null
        val state: Int? = null
        private var prize_type: String? = null

        fun getId(): Int? = Id
        fun getOpenBoxTime(): String? = open_box_time
        fun getOpenNoteBox(): OpenNoteBox? = open_note_box
        fun getOpenNoteSku(): OpenNoteSku? = open_note_sku
        fun getOpenNoteUser(): OpenNoteUser? = open_note_user
        fun getPrizeType(): String? = prize_type
    }

    /** 开盒盲盒信息 */
    class OpenNoteBox {
        /**
         * downNum and totalDrawNum forward to getDownNum and getTotalDrawNum. The other fields are
         * reached only through their getters or public properties.
         */
        val downNum: Int? @JvmName("downNum") get() = getDownNum()
        val totalDrawNum: Int? @JvmName("totalDrawNum") get() = getTotalDrawNum()

        private var Id: String? = null
        private var main_blind_box: String? = null
        private var prize_msg: PrizeMsg? = null
        val pattern: Int? = null
        private var total_draw_num: Int? = null
        private var down_num: Int? = null
        private var release_date: String? = null
        val state: Int? = null

        fun getId(): String? = Id
        fun getMainBlindBox(): String? = main_blind_box
        fun getPrizeMsg(): PrizeMsg? = prize_msg
        fun getTotalDrawNum(): Int? = total_draw_num
        fun getDownNum(): Int? = down_num
        fun getReleaseDate(): String? = release_date
    }

    /** 奖品信息 */
    class PrizeMsg {
        val a: Int? = null
        val b: Int? = null
        val c: Int? = null
        val d: Int? = null
        val e: Int? = null
        val f: Int? = null
        val g: Int? = null
        val global: Int? = null
        val last: Int? = null
    }

    /** 开盒SKU信息 */
    class OpenNoteSku {
        /**
         * imgPath compiles as imgPath() because getImgPath() below already takes the getter's JVM
         * name.
         */
        val imgPath: List<String>? @JvmName("imgPath") get() = getImgPath()

        private var Id: String? = null
        val specification: String? = null
        val state: Int? = null
        private var img_path: List<String>? = null
        /**
         * lottery_draw and activity are typed List<Any>, so the caller must inspect what each
         * element holds.
         */
        private var lottery_draw: List<Any>? = null
        private var activity: List<Any>? = null
        private var market_price: Double? = null
        private var total_num: Int? = null
        private var blindbox_num: Int? = null
        private var blindbox_lockin_num: Int? = null
        private var goods_lockin_num: Int? = null
        private var available_num: Int? = null
        val price: Double? = null
        val commodity: Commodity? = null

        fun getId(): String? = Id
        fun getActivity(): List<Any>? = activity
        fun getAvailableNum(): Int? = available_num
        fun getBlindboxLockinNum(): Int? = blindbox_lockin_num
        fun getBlindboxNum(): Int? = blindbox_num
        fun getGoodsLockinNum(): Int? = goods_lockin_num
        fun getImgPath(): List<String>? = img_path
        fun getLotteryDraw(): List<Any>? = lottery_draw
        fun getMarketPrice(): Double? = market_price
        fun getTotalNum(): Int? = total_num
    }

    /** 商品信息 */
    class Commodity {
        private var Id: String? = null
        val classification: Int? = null
        private var sell_price: Double? = null
        private var previous_id: Int? = null
        private var add_time: String? = null
        val parameter: String? = null
        val name: String? = null
        private var short_name: String? = null
        private var presale_date: String? = null
        val brand: String? = null
        val state: Int? = null
        val platform: String? = null
        val tag: String? = null
        val module: Int? = null
        private var img_path: List<String>? = null
        private var total_num: Int? = null
        private var available_num: Int? = null
        private var blindbox_num: Int? = null
        private var blindbox_lockin_num: Int? = null
        private var goods_lockin_num: Int? = null

        fun getId(): String? = Id
        fun getAddTime(): String? = add_time
        fun getAvailableNum(): Int? = available_num
        fun getBlindboxLockinNum(): Int? = blindbox_lockin_num
        fun getBlindboxNum(): Int? = blindbox_num
        fun getGoodsLockinNum(): Int? = goods_lockin_num
        fun getImgPathList(): List<String>? = img_path
        fun getPresaleDate(): String? = presale_date
        fun getPreviousId(): Int? = previous_id
        fun getSellPrice(): Double? = sell_price
        fun getShortName(): String? = short_name
        fun getTotalNum(): Int? = total_num
    }

    /** 用户信息 */
    class OpenNoteUser {
        /**
         * headPortrait() and id() are the JVM names of these forwarding properties, which avoids a
         * clash with getHeadPortrait() and getId() below.
         */
        val headPortrait: String? @JvmName("headPortrait") get() = getHeadPortrait()
        val id: Int? @JvmName("id") get() = getId()

        private var Id: Int? = null
        val account: String? = null
        val gender: String? = null
        val nick: String? = null
        val password: String? = null
        val age: Int? = null
        val name: String? = null
        private var head_portrait: String? = null
        val telephone: String? = null
        private var weixin_num: String? = null
        private var weixin_openId: String? = null

        fun getId(): Int? = Id
        fun getHeadPortrait(): String? = head_portrait
        fun getWeixinNum(): String? = weixin_num
        fun getWeixinOpenId(): String? = weixin_openId
    }
}
