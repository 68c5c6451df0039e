/*
 * Describes a request to the showpointdetail path that carries a point name and a state, plus
 * nested holders for the point data. Each Bean may hold a JumpAddress with its JumpParams and a
 * list of ProductDetail entries. Each ProductDetail in turn holds a BlindBoxType.
 */
package com.quavobex.taole.http.api.home

import com.hjq.http.config.IRequestApi

class HomeBannerApi : IRequestApi {
    override fun getApi(): String {
        return "contents/showpointdetail/"
    }

    var point_name=""// 点位区域

    /**
     * Unlike the integer state in CategoryApi, this state is a string.
     */
    var state="4"




    class Bean {
         var jump_address:JumpAddress?=null
        var point_position_name = ""
        var consumption_limit = 0.0
        var point_type = 0
        var sort = 0
        var state = 0
        var point_position_platform = 0
        var Id = ""
        var begin_time = ""
        var create_time = ""
        var end_time = ""
        var show_name = ""
        var main_point_position = ""
        var show_img_up: String? = null
        var show_img_down: String? = null
        var img_page = ""
        var detail_msg: List<ProductDetail>? = null
    }

    class JumpAddress {

        var request_way = ""
        var url = ""
        var params:JumpParams?=null

    }

    class JumpParams {
        var id:String?=null

        var appJumpUrl = ""
        var type = ""

    }

    class ProductDetail {

        var sort = 0
        var buyer_num = 0.0
        var state = 0
        var draw_way = 0
        var total_draw_num = 0
        var box_num = 0
        var Id = ""
        var begin_time = ""
        var remark: String? = null
        var stop_time: String? = null
        var name = ""
        var end_time = ""
        var open_price = 0.0
        var hump: String? = null
        var platform = ""
        /**
         * Defaults to an empty BlindBoxType rather than null, just as img_path defaults to an
         * empty list.
         */
        var blind_box_type = BlindBoxType()
        var img_path: List<String> = emptyList()

    }

    class BlindBoxType {

        var classification = 0
        var state = 0
        var Id = 0
        var remark: String? = null
        var name = ""

    }
}
