/*
 * Describes the request for the "contents/showpointdetail/" endpoint and the models its response
 * is read into. Bean is one entry, and its detail_msg holds ProductDetail items. Each
 * ProductDetail may carry a SingleBlindBox, a BlindBoxType and a DrawWay. getBlindBoxType turns
 * the two names into a type code. The total and remaining draw counts, the percentage and the
 * display name all branch on that code.
 */
package com.quavobex.taole.http.api.product

import com.hjq.http.config.IRequestApi
import java.io.Serializable

class MarketProductApi: IRequestApi {
    override fun getApi(): String {
        return "contents/showpointdetail/"
    }
    /**
     * Request values, starting as "新品" and an empty state.
     */
    var point_name: String = "新品"
    var state:String = ""

    /**
     * Only name is read in this file, by getBlindBoxType.
     */
    data class DrawWay(
        val Id: Int,
        val name: String
    ) : Serializable

    /**
     * Only name is read in this file, by getBlindBoxType.
     */
    data class BlindBoxType(
        val Id: Int,
        val classification: Int,
        var name: String,
        val remark: String?,
        val state: Int
    ) : Serializable
    class ProductDetail {
        /**
         * Read-only alias that returns Id under the JVM name "id".
         */
        val id: String @JvmName("id") get() = Id

        var Id: String = ""
        var add_time: String = ""
        var activity: List<Any> = emptyList()
        var available_num: Int = 0
        var blind_box_type: BlindBoxType? = null
        var blindbox_lockin_num: Int = 0
        var blindbox_num: Int = 0
        var brand: String = ""
        var classification: Int = 0
        var diffsku: Boolean = false
        var draw_way: DrawWay? = null
        var goods_lockin_num: Int = 0
        var img_path: List<String> = emptyList()
        var module: Int = 0
        var name: String = ""

        var previous_id: Int = 0
        var short_name: String = ""
        /**
         * When null, totalDrawCount, remainingDrawCount and remainingPercentage all return 0.
         */
        var single_blind_box: SingleBlindBox? = null
        var sku_id: List<String> = emptyList()
        var sort: Int = 0
        var state: Int = 0
        val tag:List<String> = emptyList()
        var parameter:String = ""
        var platform:String = ""
        var sku_img_path:String = ""
        var sell_price:Double = 0.0
        var open_price:Double = 0.0
        var total_num:Int = 0
        // 单盲盒特殊份额
        var single_box_special_num:Int = 0
        var presale_date: String? = null
        /**
         * A null type or draw way gives an empty name, which matches no keyword and falls to 1.
         * "爆爆桃" is tested first, so a name holding both it and "泡泡桃" yields 2.
         */
        fun getBlindBoxType(): Int {
            val blindBoxName = blind_box_type?.name ?: ""
            val drawWayName = draw_way?.name ?: ""

            return when {
                // 全匹配条件
                blindBoxName.contains("爆爆桃") || drawWayName.contains("爆爆桃") -> 2
                // 特殊盲盒类型条件
                blindBoxName.contains("泡泡桃") || blindBoxName.contains("混蛋赏") ||
                        drawWayName.contains("泡泡桃") || drawWayName.contains("混蛋赏") -> 3
                // 普通盲盒
                else -> 1
            }
        }
        /**
         * Type 2 counts every draw. Types 1 and 3 exclude the special shares, so total_draw_num
         * 100 with single_box_special_num 10 gives 90.
         */
        val totalDrawCount: Int
            get() {
                val singleBox = single_blind_box ?: return 0
                val totalDraw = singleBox.total_draw_num
                val blindBoxTypeResult = getBlindBoxType()
                val drawCount = singleBox.prize_msg ?: emptyMap()

                return when (blindBoxTypeResult) {
                    2 -> totalDraw // 爆爆桃盲盒
                    1,3 -> {
                        val specialTotalNum = single_box_special_num
                        totalDraw - specialTotalNum
                    }

                    else -> 0
                }
            }

        /**
         * Type 2 subtracts drawn from total, so 100 minus 30 gives 70. Types 1 and 3 take
         * left_common_num from the server. Any negative result is raised to 0.
         */
        val remainingDrawCount: Int
            get() {
                val singleBox = single_blind_box ?: return 0
                val totalDraw = singleBox.total_draw_num
                val drawnCount = singleBox.down_num
                val blindBoxTypeResult = getBlindBoxType()
                val drawCount = singleBox.prize_msg ?: emptyMap()

                return when (blindBoxTypeResult) {
                    2 -> totalDraw - drawnCount // 爆爆桃盲盒：总数减去已抽出数量
                    1,3 -> singleBox.left_common_num
                    else -> 0
                }.coerceAtLeast(0)
            }

        /**
         * A total of zero or less returns 0 before dividing. A remaining of 7 out of 90 gives
         * 7.77, which truncates to 7. A remaining above the total is capped at 100.
         */
        val remainingPercentage: Int
            get() {
                val total = totalDrawCount
                val remaining = remainingDrawCount

                return when {
                    total <= 0 -> 0

                    else -> {
                            // 剩余份数除以总份数，截断取整后限制在0-100
                            val percentage = (remaining.toDouble() / total) * 100

                            percentage.toInt().coerceIn(0, 100)
                    }
                }
            }



        /**
         * Code 3 is labelled "泡泡桃" even when it was matched through "混蛋赏".
         */
        fun getBlindBoxTypeName(): String {
            return when (getBlindBoxType()) {
                1 -> "普通盲盒"
                2 -> "爆爆桃"
                3 -> "泡泡桃"
                else -> "未知类型"
            }
        }
    }

    /**
     * Destination for an entry: url, request_way and optional params.
     */
    class JumpAddress {
        var params: JumpParams? = null
        var request_way: String = ""
        var url: String = ""
    }

    class JumpParams {
        var id: String? = null
        var jumpUrl: String = ""
        var type: String = ""
    }

    /**
     * One displayed entry, with its time window, venue fields and product details.
     */
    class Bean {
        var Id: String = ""
        var begin_time: String = ""
        var consumption_limit: Double = 0.0  //-- 会员消费水平限制
        var create_time: String = ""
        /**
         * May be null, so callers must check it before iterating.
         */
        var detail_msg: List<ProductDetail>? = null  //-- 详情信息
        var end_time: String = ""
        var img_page: String = ""
        var jump_address: JumpAddress? = null
        var main_point_position: String = "" //-- 主场地点
        var point_position_name: String = "" //-- 场地名称
        var point_position_platform: Int = 0
        var point_type: Int = 0
        var show_img_down: String? = null
        var show_img_up: String? = null
        var show_name: String = ""
        var sort: Int = 0  //-- 前端显示顺序
        var state: Int = 0  //-- 状态
    }

    // 单盲盒详情
    data class SingleBlindBox(
        val Id: String,
        val close_time: String?,
        val down_num: Int,
        val main_blind_box: String,
        val pattern: Int,
        val prize_msg: Map<String, Int>?,
        val release_date: String?,
        val sort: Int?,
        val state: Int,
        val total_draw_num: Int,
        val left_common_num: Int
    ) : Serializable
}
