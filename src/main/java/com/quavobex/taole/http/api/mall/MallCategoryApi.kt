/*
 * Describes a request to the "contents/showpointdetail/" endpoint that looks up a display position
 * by its name, plus the shape of the reply. The setters return the same instance, so callers can
 * chain them before passing the object to the HTTP layer. point_name starts with a default value,
 * and state stays null unless it is set. Bean models one position record, and its detail_msg list
 * holds the goods entries (DetailMsg) attached to that position.
 */
package com.quavobex.taole.http.api.mall

import com.hjq.http.config.IRequestApi

class MallCategoryApi : IRequestApi {

    // 位置名称
    private var point_name: String = "App商城大分类"

    /**
     * Null until setState is called; setState also accepts null, which clears a value set earlier.
     */
    private var state: String? = null

    override fun getApi(): String {
        return "contents/showpointdetail/"
    }

    /**
     * Replaces the default position name and returns this for chaining.
     */
    fun setPointName(pointName: String): MallCategoryApi {
        point_name = pointName
        return this
    }

    fun setState(state: String?): MallCategoryApi {
        this.state = state
        return this
    }


    class Bean {

        var state = 0

        var Id: String? = null

        // 主位置
        var main_point_position: String? = null

        // 显示图片_上
        var show_img_up: String? = null

        // 显示图片_下
        var show_img_down: String? = null

        // 跳转地址
        var jump_address: String? = null

        // 创建时间
        var create_time: String? = null

        // 最低消费标准
        var consumption_limit = 0.0

        // 位置名称
        var point_position_name: String? = null

        var point_type = 0

        var point_position_platform = 0

        /**
         * Goods items shown at this position; null when the reply leaves the field out.
         */
        var detail_msg: List<DetailMsg>? = null

        // 图片页
        var img_page: String? = null

        // 排序
        var sort = 0

        // 展示名称
        var show_name: String? = null

        // 开始时间
        var begin_time: String? = null

        // 结束时间
        var end_time: String? = null


        class DetailMsg {
            val id: String? @JvmName("id") get() = Id

            var Id: String? = null

            // 售价
            var sell_price = 0.0

            var state = 0

            var platform: String? = null

            // 品牌
            var brand: String? = null

            // 分类
            var classification = 0

            var parameter: String? = null

            var module = 0

            var activity: List<Any>? = null

            var diffsku = false

            // 商品简称
            var short_name: String? = null

            // 排序
            var sort = 0

            // 预售日期
            var presale_date: String? = null

            // 商品名称
            var name: String? = null

            var blindbox_lockin_num = 0

            // 商品标签
            var tag: String? = null

            var previous_id = 0

            // 可用数量
            var available_num = 0

            var sku_id: List<String>? = null

            var blindbox_num = 0

            // 总数量
            var total_num = 0

            var sku_img_path: String? = null

            // 添加时间
            var add_time: String? = null

            var goods_lockin_num = 0

            // 商品图片路径
            var img_path: List<String>? = null
        }
    }
}
