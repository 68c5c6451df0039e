/*
 * Defines a request for the "contents/showpointdetail/" endpoint, carrying point_name and state,
 * plus the nested classes its response data maps onto. Bean describes one position and holds a
 * list of StrategyDetail entries. Each StrategyDetail turns its blind_box_type name into a numeric
 * type code. It then uses that code to read total and remaining draw counts from its
 * single_blind_box and derives a 0–100 remaining percentage from them.
 */
package com.quavobex.taole.http.api.home

import com.hjq.http.config.IRequestApi
import java.io.Serializable

class StrategyApi:IRequestApi {
    var point_name: String = ""
    var state: String? = null
    override fun getApi(): String {
        return "contents/showpointdetail/"
    }

    class Bean {
        var detail_msg: List<StrategyDetail>? = null
        var Id: String = ""
        var begin_time: String = ""
        var consumption_limit: Double = 0.0
        var create_time: String = ""
        var end_time: String = ""
        var img_page: String = ""
        var jump_address: String? = null
        var main_point_position: String = ""
        var point_position_name: String = ""
        var point_position_platform: Int = 0
        var point_type: Int = 0
        var show_img_down: String = ""
        var show_img_up: String = ""
        var show_name: String = ""
        var sort: Int = 0
        var state: Int = 0
    }

    class StrategyDetail {
        val id: String @JvmName("id") get() = Id
        val remainingPercentage: Int @JvmName("remainingPercentage") get() = getRemainingPercentage()

        var Id: String = ""
        var begin_time: String = ""
        var blind_box_type: BlindBoxType = BlindBoxType()
        var box_num: Int = 0
        var buyer_num: Double = 0.0
        var draw_way: DrawWay? = null
        var end_time: String = ""
        var hump: String? = null
        var img_path: List<String> = emptyList()
        var name: String = ""
        var open_price: Double = 0.0
        var platform: String = ""
        var remark: String? = null
        var single_blind_box: SingleBlindBox? = null
        var single_box_special_num: Int = 0
        var sort: Int = 0
        var state: Int = 0
        var stop_time: String? = null
        var tag: List<String>? = null
            /**
             * Outside code can read tag but cannot assign it, because the setter is private.
             */
            private set
        var total_draw_num: Int = 0

        /**
         * 获取盲盒类型，根据类型名称判断
         * 1 普通盲盒
         * 2 爆爆桃
         * 3 泡泡桃
         */
        fun getBlindBoxType(): Int {
            // The branch order matters: a name containing both matched substrings yields 2,
            // because that check runs first. Any name matching neither, including an empty one,
            // falls through to 1.
            return when {
                blind_box_type.name.contains("爆爆桃") -> 2
                blind_box_type.name.contains("泡泡桃") || blind_box_type.name.contains("混蛋赏") -> 3
                else -> 1
            }
        }

        /**
         * 获取总共抽数
         * 根据盲盒类型返回总抽数
         */
        fun getTotalDrawCount(): Int {
            // A missing single_blind_box makes the total 0, which getRemainingPercentage then
            // reports as 0%.
            val blindBox = single_blind_box ?: return 0

            // 从 single_blind_box 获取基础数据
            val singleBoxTotalNum = blindBox.total_draw_num
            val blindBoxType = getBlindBoxType()

            val prizeMsg = blindBox.prize_msg ?: emptyMap()

            // Only type 2 keeps the special boxes in the total. With total_draw_num 100 and
            // single_box_special_num 10, types 1 and 3 give 90, while type 2 gives 100.
            return when (blindBoxType) {
                1 -> singleBoxTotalNum - single_box_special_num
                2 -> singleBoxTotalNum
                3 -> singleBoxTotalNum - single_box_special_num
                else -> 0
            }
        }

        /**
         * 获取剩余抽数
         * 根据盲盒类型返回剩余抽数
         */
        fun getRemainingDrawCount(): Int {
            val blindBox = single_blind_box ?: return 0

            // 从 single_blind_box 获取基础数据
            val singleBoxTotalNum = blindBox.total_draw_num
            val singleBoxDownNum = blindBox.down_num
            val blindBoxType = getBlindBoxType()

            val prizeMsg = blindBox.prize_msg ?: emptyMap()

            // Type 2 derives the remainder as total minus down_num, while types 1 and 3 take the
            // server's left_common_num directly.
            val result = when (blindBoxType) {
                1 -> blindBox.left_common_num
                2 -> {
                    singleBoxTotalNum - singleBoxDownNum
                }
                3 -> {
                    blindBox.left_common_num
                }
                else -> 0
            }

            // Negative results, for example when down_num exceeds total_draw_num, are floored to
            // 0.
            return maxOf(0, result)
        }

        /**
         * 获取剩余包比例
         * 返回0-100的整数值
         */
        fun getRemainingPercentage(): Int {
            val totalCount = getTotalDrawCount()
            val remainingCount = getRemainingDrawCount()

            // Returning early on a zero or negative total avoids dividing by zero below.
            if (totalCount <= 0) return 0

            // The cast truncates rather than rounds: 45 remaining of 90 gives 50, and 1 of 3 gives
            // 33.
            val percentage = (remainingCount.toDouble() / totalCount.toDouble() * 100).toInt()
            // Clamping covers remainders larger than the total. For instance, a type 1 box with
            // left_common_num 95 against a total of 90 gives 105, which becomes 100.
            return percentage.coerceIn(0, 100)
        }

        /**
         * 获取盲盒类型文本
         */
        fun getBlindBoxTypeName(): String {
            // The labels mirror the codes from getBlindBoxType, so both methods must change
            // together.
            return when (getBlindBoxType()) {
                1 -> "普通盲盒"
                2 -> "爆爆桃"
                3 -> "泡泡桃"
                else -> "未知类型"
            }
        }
    }

    class BlindBoxType {
        var Id: Int = 0
        var classification: Int = 0
        var remark: String? = null
        var state: Int = 0
        var name: String = ""
    }

    /**
     * Only close_time, prize_msg, release_date and sort may be null here. The rest of the
     * constructor parameters are declared non-null.
     */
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

    data class DrawWay(
        val Id: Int,
        val name: String
    ) : Serializable
}
