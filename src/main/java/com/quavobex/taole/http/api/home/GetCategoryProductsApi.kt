/*
 * Describes one request to the "contents/showpointdetail/" endpoint and the shape of its response.
 * The mutable string fields hold the request's filter values, and the nested data classes model
 * the reply. A display point (Bean) carries a list of products (ProductDetail). Each product sorts
 * itself into a type code of 1, 2 or 3 by matching words in its box type and draw way names. It
 * then derives total draws, remaining draws and a remaining percentage from its SingleBlindBox.
 */
package com.quavobex.taole.http.api.home

import com.hjq.http.config.IRequestApi

import java.io.Serializable

//盲盒详情
class GetCategoryProductsApi : IRequestApi {

    /**
     * The relative path is returned exactly as written, including the trailing slash.
     */
    override fun getApi(): String {
        return  "contents/showpointdetail/"
    }
    /**
     * Each filter field starts as an empty string until the caller assigns it.
     */
    var state = ""
    var account = ""
    var point_name = ""
    var begin_time = ""
    var end_time = ""
    var create_begin_time = ""
    var create_end_time = ""
    var point_position_id = ""
    var point_position_detail_id = ""

    /**
     * One display point in the response; its products are in detail_msg.
     */
    data class Bean(
        val Id: String,
        val begin_time: String,
        val consumption_limit: Double,
        val create_time: String,
        val detail_msg: List<ProductDetail>,
        val end_time: String,
        val jump_address: String?,
        val main_point_position: String,
        val point_position_name: String,
        val point_position_platform: Int,
        val point_type: Int,
        val show_img_down: String,
        val show_img_up: String,
        val show_name: String,
        val sort: Int,
        val state: Int
    )

    data class ProductDetail(
        val Id: String,
        val begin_time: String,
        val blind_box_type: BlindBoxType,
        val box_num: Int,
        val buyer_num: Double,
        val draw_way: DrawWay,
        val end_time: String,
        val hump: String?,
        val img_path: List<String>,
        val name: String,
        val open_price: Double,
        val sell_price: Double,
        val platform: String,
        val remark: String?,
        val sort: Int,
        val state: Int,
        val stop_time: String?,
        val tag: List<String>,
        val total_draw_num: Int,
        val type: Int,
        val sku_img_path: String?,
        val single_blind_box : SingleBlindBox?,
        val single_box_special_num : Int = 0
    ){
        val id: String @JvmName("id") get() = Id
        val remainingPercentage: Int @JvmName("remainingPercentage") get() = getRemainingPercentage()

        // 获取盲盒类型
        fun getBlindBoxType(): Int {
            // 反序列化时可能为空
            val typeName = blind_box_type?.name ?: ""
            val wayName = draw_way?.name ?: ""
            // 爆爆桃 is checked first, so a name holding both 爆爆桃 and 泡泡桃 gives 2; a blank or
            // unmatched name gives 1.
            return when {
                typeName.contains("爆爆桃") || wayName.contains("爆爆桃") -> 2
                typeName.contains("泡泡桃") ||
                        typeName.contains("混蛋赏") ||
                        wayName.contains("泡泡桃") ||
                        wayName.contains("混蛋赏") -> 3
                else -> 1
            }
        }

        // 获取总抽数
        fun getTotalDrawCount(): Int {
            // With no single_blind_box the total is 0, which later forces the percentage to 0.
            val singleBox = single_blind_box ?: return 0
            val totalNum = singleBox.total_draw_num

            // 奖品信息
            val prizeMap = singleBox.prize_msg ?: emptyMap<String, Int>()

            val blindBoxType = getBlindBoxType()

            return when (blindBoxType) {
                // For example, with total_draw_num 100 and single_box_special_num 10, types 1 and
                // 3 give 90, while type 2 gives 100.
                1 -> totalNum - single_box_special_num // 普通盲盒
                2 -> totalNum // 爆爆桃
                3 -> totalNum - single_box_special_num  // 泡泡桃/混蛋赏
                else -> 0
            }
        }

        // 获取剩余抽数
        fun getRemainingDrawCount(): Int {
            val singleBox = single_blind_box ?: return 0
            val totalNum = singleBox.total_draw_num
            val findNum = singleBox.down_num

            // 奖品信息
            val prizeMap = singleBox.prize_msg ?: emptyMap<String, Int>()
            // Types 1 and 3 take the remaining count directly from left_common_num, while type 2
            // derives it from down_num.
            val onboxNum = singleBox.left_common_num as? Int ?: 0

            val blindBoxType = getBlindBoxType()

            val remaining = when (blindBoxType) {
                1 -> onboxNum // 普通盲盒
                2 -> totalNum - findNum // 爆爆桃
                3 -> onboxNum // 泡泡桃/混蛋赏
                else -> 0
            }

            // Negative results become 0; for example, a total of 50 with down_num 55 gives -5,
            // which becomes 0.
            return maxOf(0, remaining)
        }

        // 获取剩余百分比
        fun getRemainingPercentage(): Int {
            val totalCount = getTotalDrawCount()
            val remaining = getRemainingDrawCount()
            // For example, 45 remaining of 90 gives 50, and 2 of 3 truncates to 66. coerceIn caps
            // the result at 100 when the remaining count exceeds the total.
            return if (totalCount > 0) {
                (remaining.toDouble() / totalCount * 100).toInt().coerceIn(0, 100)
            } else {
                0
            }
        }

        // 获取盲盒类型名称
        fun getBlindBoxTypeName(): String {
            // Type 3 is always named 泡泡桃, even when the match came from 混蛋赏.
            return when (getBlindBoxType()) {
                1 -> "普通盲盒"
                2 -> "爆爆桃"
                3 -> "泡泡桃"
                else -> "未知类型"
            }
        }

    }


    /**
     * The name field feeds the substring match in getBlindBoxType.
     */
    data class BlindBoxType (
        val Id: Int,
        val classification: Int,
        var name: String,
        val remark: String?,
        val state: Int
    ): Serializable

    data class DrawWay (
        val Id: Int,
        val name: String
    ): Serializable

    /**
     * total_draw_num is used by every type, down_num only by type 2, and left_common_num only by
     * types 1 and 3.
     */
    data class SingleBlindBox (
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
        val left_common_num : Int
    ): Serializable


}
