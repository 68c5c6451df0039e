/*
 * Describes the new-products request, which asks a content endpoint for a display position
 * filtered by name and state. The response nests several layers. Each Bean is one position with a
 * list of ProductDetail goods and an optional JumpAddress, and that address may hold JumpParams.
 * Most fields are mutable with defaults, so any missing part of the response leaves the default in
 * place.
 */
package com.quavobex.taole.http.api.product

import com.hjq.http.config.IRequestApi

/**
 * 获取新品数据请求API类
 */
class NewProductApi : IRequestApi {

    /**
     * Unlike the product APIs, this request uses the contents endpoint.
     */
    override fun getApi(): String {
        return "contents/showpointdetail/"
    }


    /**
     * 名称筛选：新品
     */
    var point_name: String = "新品"
        set(value) {
            // Only stores the value. No filtering is done here.
            field = value
        }

    /**
     * 状态筛选
     */
    var state: String = ""
        set(value) {
            // The default is an empty string rather than null. An explicit empty state can't be
            // told apart from one that was never set.
            field = value
        }

    /**
     * 响应数据实体类
     */
    class Bean {
        /** 点位类型 */
        var point_type: Int = 0

        /** 开始时间 */
        var begin_time: String = ""

        /** 创建时间 */
        var create_time: String = ""

        /** 详细消息列表 */
        var detail_msg: List<ProductDetail>? = null

        /** 结束时间 */
        var end_time: String = ""

        /** 图片页面 */
        var img_page: String = ""

        /** 主点位置 */
        var main_point_position: String = ""

        /** ID */
        var Id: String = ""

        /** 消费限制 */
        var consumption_limit: Double = 0.0

        /** 点位名称 */
        var point_position_name: String = ""

        /** 点位平台位置 */
        var point_position_platform: Int = 0

        /** 排序 */
        var sort: Int = 0

        /** 显示名称 */
        var show_name: String = ""

        /** 显示图片上 */
        var show_img_up: String? = null

        /** 显示图片下 */
        var show_img_down: String? = null

        /** 状态 */
        var state: Int = 0

        /** 跳转地址 */
        var jump_address: JumpAddress? = null
    }

    /**
     * 产品详情实体类
     */
    class ProductDetail {
        /**
         * A read-only alias for Id under the JVM name id. It has no storage of its own and always
         * shows the current value of Id.
         */
        val id: String @JvmName("id") get() = Id

        /** 产品ID */
        var Id: String = ""

        /** 产品名称 */
        var name: String = ""

        /** 短名称 */
        var short_name: String = ""

        /** 分类 */
        var classification: Int = 0

        /** 模块 */
        var module: Int = 0

        /** 前一个ID */
        var previous_id: Int = 0

        /** SKU ID列表 */
        var sku_id: List<String> = emptyList()

        /** SKU图片路径 */
        var sku_img_path: String = ""

        /** 图片路径列表 */
        var img_path: List<String> = emptyList()

        /** 开盲盒价格 */
        var open_price: Double = 0.0

        /** 销售价 */
        var sell_price: Double = 0.0

        /** 是否有多个SKU */
        var diffsku: Boolean = false

        /** 平台 */
        var platform: String = ""

        /** 可用数量 */
        var available_num: Int = 0

        /** 总数量 */
        var total_num: Int = 0

        /** 品牌 */
        var brand: String = ""

        /** 添加时间 */
        var add_time: String = ""

        /** 参数 */
        var parameter: String = ""

        /** 预售日期 */
        var presale_date: String? = null

        /** 状态 */
        var state: Int = 0

        /** 标签列表 */
        val tag: List<String> = emptyList()

        /** 商品碎片锁定数量 */
        var goods_lockin_num: Int = 0

        /** 盲盒数量 */
        var blindbox_num: Int = 0

        /** 盲盒碎片锁定数量 */
        var blindbox_lockin_num: Int = 0

        /** 活动列表 */
        var activity: List<Any> = emptyList()

        /** 排序 */
        var sort: Int = 0
    }

    /**
     * 跳转地址实体类
     */
    class JumpAddress {
        /** 请求方式 */
        var request_way: String = ""

        /** URL */
        var url: String = ""

        /** 参数 */
        var params: JumpParams? = null
    }

    /**
     * 跳转参数实体类
     */
    class JumpParams {
        /** 跳转URL */
        var jumpUrl: String = ""

        /** ID */
        var id: String? = null

        /** 类型 */
        var type: String = ""
    }
}
