/*
 * Describes the products/blindboxdetail/ request, which takes a box id and a user id through
 * chainable setters, and declares the nested types its response reads into. Bean holds the box,
 * its BlindBoxType and a list of BoxContent entries. Their snake_case fields stay private and are
 * read through camelCase getters. Bean and BoxContent also build display text and counts, using 0
 * for any missing number so none of these helpers returns null.
 */
package com.quavobex.taole.http.api.box

import com.hjq.http.config.IRequestApi

/**
 *    desc   : 盲盒详情
 */
class BlindBoxDetailApi : IRequestApi {
    override fun getApi(): String = "products/blindboxdetail/"

    private var box_id: String? = null
    private var user_id: String? = null

    fun setBoxId(boxId: String?): BlindBoxDetailApi {
        this.box_id = boxId
        return this
    }

    fun setUserId(userId: String?): BlindBoxDetailApi {
        this.user_id = userId
        return this
    }

    /** 返回实体 */
    class Bean {
        private var Id: String? = null
        val name: String? = null
        val remark: String? = null
        val state: Int? = null
        private var img_path: List<String>? = null
        private var sell_price: Double? = null
        private var open_price: Double? = null
        private var blind_box_type: BlindBoxType? = null
        private var box_num: Int? = null
        private var drawn_num: Int? = null
        private var total_draw_num: Int? = null
        private var user_draw_num: Int? = null
        private var box_contents: List<BoxContent>? = null
        private var begin_time: String? = null
        private var end_time: String? = null

        fun getId(): String? = Id
        fun getImgPath(): List<String>? = img_path
        fun getSellPrice(): Double? = sell_price
        fun getOpenPrice(): Double? = open_price
        fun getBlindBoxType(): BlindBoxType? = blind_box_type
        fun getBoxNum(): Int? = box_num
        fun getDrawnNum(): Int? = drawn_num
        fun getTotalDrawNum(): Int? = total_draw_num
        fun getUserDrawNum(): Int? = user_draw_num
        fun getBoxContents(): List<BoxContent>? = box_contents
        fun getBeginTime(): String? = begin_time
        fun getEndTime(): String? = end_time

        /** 获取格式化的售价 */
        fun getFormattedSellPrice(): String {
            // A missing price shows as ¥0.0; 12.5 gives ¥12.5. String.format uses the default
            // locale, so the decimal mark can differ from device to device.
            val price = sell_price ?: 0.0
            return "¥${String.format("%.1f", price)}"
        }

        /** 获取格式化的开盒价 */
        fun getFormattedOpenPrice(): String {
            val price = open_price ?: 0.0
            return "¥${String.format("%.1f", price)}"
        }

        /** 获取抽取进度文本 */
        fun getDrawProgressText(): String {
            // Missing counts become 0: drawn_num 3 with box_num 10 gives 当前第3/10抽, and both null
            // give 当前第0/0抽.
            val drawn = drawn_num ?: 0
            val total = box_num ?: 0
            return "当前第${drawn}/${total}抽"
        }

        /** 获取剩余抽卡数量 */
        fun getRemainingCount(): Int {
            val total = box_num ?: 0
            val drawn = drawn_num ?: 0
            // The result is clamped at 0 so an over-drawn box never gives a negative count: 10 - 3
            // = 7, while 10 - 12 gives 0.
            return maxOf(0, total - drawn)
        }

        /** 检查是否还有剩余可抽 */
        fun hasRemaining(): Boolean {
            // True only when getRemainingCount leaves at least one draw, so missing counts read as
            // nothing remaining.
            return getRemainingCount() > 0
        }
    }

    /** 盲盒类型 */
    class BlindBoxType {
        private var Id: Int? = null
        val name: String? = null
        val remark: String? = null
        val state: Int? = null
        val classification: Int? = null

        fun getId(): Int? = Id
    }

    /** 箱卡内容 */
    class BoxContent {
        private var Id: String? = null
        /**
         * JvmName renames these property getters to name(), rarity() and quantity(). Without it
         * they would clash on the JVM with the explicit getName, getRarity and getQuantity below.
         */
        @get:JvmName("name") val name: String? = null
        @get:JvmName("rarity") val rarity: String? = null
        @get:JvmName("quantity") val quantity: Int? = null
        private var remaining_quantity: Int? = null
        private var img_url: String? = null
        val probability: Double? = null
        private var is_drawn: Boolean? = null

        fun getId(): String? = Id
        fun getName(): String? = name
        fun getRarity(): String? = rarity
        fun getQuantity(): Int? = quantity
        fun getImgUrl(): String? = img_url
        fun getRemainingQuantity(): Int? = remaining_quantity
        fun getIsDrawn(): Boolean? = is_drawn

        /** 获取剩余数量文本，格式：余数/总数抽 */
        fun getRemainingText(): String {
            // remaining_quantity 2 and quantity 5 give 2/5抽; null values print as 0.
            val remaining = remaining_quantity ?: 0
            val total = quantity ?: 0
            return "${remaining}/${total}抽"
        }

        /** 检查是否已抽完 */
        fun isSoldOut(): Boolean {
            // A missing remaining_quantity counts as 0, so the entry is reported as sold out.
            return (remaining_quantity ?: 0) <= 0
        }
    }
}
