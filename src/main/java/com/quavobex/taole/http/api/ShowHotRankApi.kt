/*
 * Describes the contents/showpointdetail/ request for one recommendation point, sent with
 * point_name and an optional String state, and models the reply. Bean describes the point itself
 * and holds its products in detail_msg as HotRankItem entries, whose blind_box_type and draw_way
 * are nested objects; HotRankItem adds text helpers for display.
 */
package com.quavobex.taole.http.api

import com.hjq.http.config.IRequestApi

/**
 * 获取热榜商品接口
 */
class ShowHotRankApi : IRequestApi {
    /**
     * Both accessors are renamed to pointName so the setter does not clash with the chainable
     * setPointName(String?) on the JVM; the value lives in point_name.
     */
    var pointName: String?
        @JvmName("pointName") get() = point_name
        @JvmName("pointName") set(value) { point_name = value }

    private var point_name: String? = null
    /**
     * Only the setter is renamed, since the default setState(String?) would share a JVM signature
     * with the chainable setState below.
     */
    @set:JvmName("state") var state: String? = null

    override fun getApi(): String {
        return "contents/showpointdetail/"
    }

    /**
     * 设置推荐位置名称
     */
    fun setPointName(pointName: String?): ShowHotRankApi {
        this.point_name = pointName
        return this
    }

    /**
     * 设置状态参数（可选）
     */
    fun setState(state: String?): ShowHotRankApi {
        this.state = state
        return this
    }

    /**
     * 响应数据模型
     */
    class Bean {
        val Id: String? = null
        val point_position_name: String? = null
        val begin_time: String? = null
        val end_time: String? = null
        val jump_address: String? = null
        val consumption_limit: Double = 0.0
        val point_position_platform: Int = 0
        val state: Int = 0
        val point_type: Int = 0
        val sort: Int = 0
        val detail_msg: List<HotRankItem>? = null  // 具体商品数组
        val main_point_position: String? = null
        val show_img_up: String? = null
        val show_img_down: String? = null
        val show_name: String? = null
        val img_page: String? = null
        val create_time: String? = null
    }

    /**
     * 热榜商品项目数据模型
     */
    class HotRankItem {
        /**
         * Renamed because their default getters would clash with getFormattedPrice(), with getId()
         * of the Id field, and with getTitle().
         */
        val formattedPrice: String @JvmName("formattedPrice") get() = getFormattedPrice()
        val id: String? @JvmName("id") get() = Id
        val title: String @JvmName("title") get() = getTitle()

        val Id: String? = null
        val name: String? = null
        val img_path: List<String>? = null  // 图片列表
        val sell_price: Double = 0.0
        val begin_time: String? = null
        val stop_time: String? = null
        val total_draw_num: Int = 0
        val state: Int = 0
        val platform: String? = null
        val remark: String? = null
        val box_num: Int = 0  // 盒数
        val open_price: Double = 0.0
        val buyer_num: Double = 0.0  // 购买者数量
        val blind_box_type: BlindBoxType? = null
        val sort: Int = 0
        val end_time: String? = null
        val hump: String? = null
        val draw_way: DrawWay? = null

        // 便利方法，适配热榜UI使用
        fun getTitle(): String {
            return name ?: ""
        }

        /**
         * Returns the first image, or an empty string when img_path is null or empty.
         */
        fun getImageUrl(): String {
            return img_path?.firstOrNull() ?: ""
        }

        /**
         * Both price helpers use open_price, not sell_price: open_price 9.9 gives ¥9.9 here and
         * 9.9 from getFormattedPrice.
         */
        fun getPrice(): String {
            return "¥${open_price}"
        }

        fun getFormattedPrice(): String {
            return "${open_price}"
        }
    }

    /**
     * 盲盒类型数据模型
     */
    class BlindBoxType {
        val Id: Int = 0
        val name: String? = null
        val classification: Int = 0
        val state: Int = 0
        val remark: String? = null
    }

    /**
     * 抽取方式数据模型
     */
    data class DrawWay(
        val Id: Int,
        val name: String
    )

}
