/*
 * Builds a search request for the "products/GetSearchBar/" endpoint that carries a keyword and a
 * list of search types, and defines Bean to hold one search result with its nested blind-box
 * objects. Bean first works out a blind-box kind (1, 2 or 3) from substrings in its type and
 * draw-way names. That kind decides how the total and remaining draw counts are computed, and the
 * remaining percentage divides the second by the first. toProductItem gathers the display name,
 * price, image, state text, an Id-prefix category and that percentage into a ProductItem.
 */
package com.quavobex.taole.http.api.product

import com.hjq.http.config.IRequestApi
import com.quavobex.taole.ui.adapter.ProductItem
import java.io.Serializable

//查找
class GetSearchBarApi : IRequestApi {
    /**
     * Reads and writes search_type; the JVM name searchType lets Java callers use searchType() and
     * searchType(list) without clashing with the chaining setSearchType below.
     */
    var searchType: List<String>
        @JvmName("searchType") get() = search_type
        @JvmName("searchType") set(value) { search_type = value }

    override fun getApi(): String {
        return "products/GetSearchBar/"
    }
    var keyword: String = ""
        @JvmName("setKeyword_2")
        fun setKeyword(keyword: String): GetSearchBarApi {
            this.keyword = keyword
            return this
        }

    /**
     * Default search types, sent whenever setSearchType is not called.
     */
    var search_type: List<String> = listOf(
        "commodity",
        "blindbox"
        
    )
    /**
     * Replaces the whole list rather than adding to it, and returns this so calls can be chained
     * with setKeyword.
     */
    fun setSearchType(searchType: List<String>): GetSearchBarApi {
        this.search_type = searchType
        return this
    }



    class Bean {
        /**
         * Exposes Id under the JVM getter name id().
         */
        val id: String @JvmName("id") get() = Id

        var Id: String = ""
        var name: String = ""
        var img_path: List<String>? = null
        var sku_img_path: String? = null
        var blind_box_type: String = ""
        var blind_box_type_obj: BlindBoxType? = null
        var open_price: Double = 0.0
        var sell_price: Double = 0.0
        var state: Int = 0
        var short_name: String = ""
        var is_show_goods: String? = null
        var single_blind_box: SingleBlindBox? = null
        var draw_way_obj: DrawWay? = null
        var presale_date: String? = null
        var single_box_special_num: Int = 0
        val tag: List<String> = emptyList()

        fun blindBoxType(): String {
            // The value passed on as ProductItem.blindBoxType; it stays empty when blind_box_type
            // is empty.
            return if (blind_box_type.length > 0) blind_box_type else ""
        }
        // 核心方法1：定义盲盒类型（1=普通盲盒，2=爆爆桃，3=泡泡桃）
        fun getBlindBoxType(): Int {
            // 先取 blind_box_type_obj.name（缺省为 blind_box_type），再取 draw_way_obj.name
            val typeName = blind_box_type_obj?.name?:blind_box_type
            // An absent draw_way_obj gives an empty name, so its contains checks below are all
            // false.
            val drawWayName = draw_way_obj?.name ?:""
            // Order matters: a name containing both "爆爆桃" and "泡泡桃" matches the first branch and
            // yields 2.
            return when {
                // 场景1：任一名称含"爆爆桃" → 爆爆桃
                typeName.contains("爆爆桃") || drawWayName.contains("爆爆桃")-> 2
                // 场景2：任一名称含"泡泡桃"或"混蛋赏" → 泡泡桃
                typeName.contains("泡泡桃") || typeName.contains("混蛋赏") ||
                        drawWayName.contains("泡泡桃") || drawWayName.contains("混蛋赏") -> 3
                // 场景3：默认 → 普通盲盒
                else -> 1
            }
        }
        // 核心方法2：计算总抽取数（动态匹配类型）
        fun getTotalDrawCount(): Int {
            // Without single_blind_box both counts are 0, which makes getRemainingPercentage
            // return 0.
            val singleBox = single_blind_box ?: return 0
            val total = singleBox.total_draw_num
            val prizes = singleBox.prize_msg ?: emptyMap()

            // 总抽取数逻辑：
            // - 普通盲盒：总抽取数 = 普通奖(total_draw_num - 特殊奖数量)
            // - 爆爆桃：总抽取数 = 总抽取数(total_draw_num)
            // - 泡泡桃：总抽取数 = 普通奖(total_draw_num - 特殊奖数量)
            return when (getBlindBoxType()) {
                // The result can go negative if single_box_special_num exceeds total_draw_num; it
                // is not clamped here, but getRemainingPercentage treats any total <= 0 as 0%.
                1 -> total - single_box_special_num  // 普通盲盒：减去特殊奖总数（如100-50=50）
                2 -> total  // 爆爆桃：直接使用总抽取数
                3 -> total - single_box_special_num  // 泡泡桃：减去特殊奖总数（如100-50=50）
                else -> 0
            }
        }

        // 核心方法3：计算剩余抽取数（动态匹配类型）
        fun getRemainingDrawCount(): Int {
            val singleBox = single_blind_box ?: return 0
            val total = singleBox.total_draw_num
            val down = singleBox.down_num
            val prizes = singleBox.prize_msg ?: emptyMap()

            // 剩余抽取数逻辑：
            // - 普通盲盒/泡泡桃：使用API提供的 left_common_num（普通奖剩余数）
            // - 爆爆桃：总抽取数 - 已下（总抽取数减下）
            return when (getBlindBoxType()) {
                1 -> singleBox.left_common_num
                // E.g. total_draw_num 100 and down_num 30 give 70; any negative result is raised
                // to 0 by the coerceAtLeast below.
                2 -> total - down
                3 -> singleBox.left_common_num
                else -> 0
            }.coerceAtLeast(0)
        }

        // 核心方法4：剩余百分比（0-100整数）：剩余数/总数*100（向下取整）
        fun getRemainingPercentage(): Int {
            val totalDrawNum = getTotalDrawCount()
            val remainingNum = getRemainingDrawCount()
            if (totalDrawNum <= 0) return 0 // 避免除以0
            // Truncates toward zero, e.g. 37 remaining of 50 gives 74.0 and then 74; a remaining
            // count above the total is capped to 100 on the next line.
            val percentage = (remainingNum.toDouble() / totalDrawNum * 100).toInt()
            return percentage.coerceIn(0, 100) // 确保在0-100之间
        }


        // 核心方法5：显示盲盒类型名称（前端展示用）
        fun getBlindBoxTypeName(): String {
            // getBlindBoxType returns only 1, 2 or 3, so one of the first three names is always
            // chosen.
            return when (getBlindBoxType()) {
                1 -> "普通盲盒"
                2 -> "爆爆桃"
                3 -> "泡泡桃"
                else -> "未知类型"
            }
        }

        // 获取显示名称
        fun getDisplayName(): String {
            // An empty short_name falls back to the full name.
            return if (short_name.length > 0) {
                short_name
            } else {
                name
            }
        }

        // 获取格式化价格
        fun getFormattedPrice(): Double {
            return sell_price
        }


        // 获取图片URL
        fun getImageUrl(): String {
            // Only Ids starting with "BB" use the first img_path entry; a missing path or empty
            // list gives an empty string.
            return when {
                // 当Id以"CD"开头时，特定取sku_img_path字段
                Id.startsWith("CD") -> sku_img_path ?: ""
                // 当Id以"BB"开头时，特定取img_path数组的第一位
                Id.startsWith("BB") -> img_path?.firstOrNull() ?: ""
                // 默认情况，返回sku_img_path
                else -> sku_img_path ?: ""
            }
        }

        // 获取状态文本
        fun getStateText(): String {
            // State codes outside 0 to 7 give an empty text.
            return when (state) {
                0 -> "草稿"
                1 -> "预售"
                2 -> "在售"
                3 -> "售罄"
                4 -> "下架"
                5 -> "审核"
                6 -> "删除"
                7 -> "预约"
                else -> ""
            }
        }


        // 转换为ProductItem
        fun toProductItem(): ProductItem {
            val name = getDisplayName()
            val price = getFormattedPrice()
            val open_price = this.open_price
            val imageUrl = getImageUrl()
            val stateText = getStateText()
            // Category comes from the Id prefix, e.g. "CD…" gives 0, "BB…" gives 2 and any other
            // Id gives 1.
            var category = when {
                Id.startsWith("CD") -> 0
                Id.startsWith("BB") -> 2
                else -> 1
            }

            // The percentage is computed at conversion time from the current single_blind_box
            // counts.
            return ProductItem(
                name = name,
                price = price,
                open_price = open_price,
                imageUrl = imageUrl,
                id = Id,
                tag = tag,
                type = category,
                state = state,
                blindBoxType = blindBoxType(),
                calculate_remaining_percentage = getRemainingPercentage()
            )
        }
    }

    /**
     * Counts for one box: total_draw_num, down_num and left_common_num feed the draw-count methods
     * of Bean.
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
    ): Serializable


    /**
     * Its name is checked first by getBlindBoxType; only when this object is absent does
     * blind_box_type take its place.
     */
    data class BlindBoxType(
        val Id: Int,
        val classification: Int,
        var name: String,
        val remark: String?,
        val state: Int
    ): Serializable
    /**
     * Its name is the second string searched by getBlindBoxType.
     */
    data class DrawWay(
        val Id: Int,
        val name: String
    ): Serializable
}
