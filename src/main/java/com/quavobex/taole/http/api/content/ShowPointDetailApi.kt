/*
 * Describes one request for a point's display details: the request object carries the point name,
 * and nested data classes model the reply, a Bean holding a list of DetailMsg entries, each of
 * which may reference a BlindBoxType.
 */
package com.quavobex.taole.http.api.content

import com.hjq.http.config.IRequestApi

class ShowPointDetailApi : IRequestApi {
    /**
     * Relative endpoint path, with its trailing slash kept as part of the string.
     */
    override fun getApi(): String = "contents/showpointdetail/"

    /**
     * Starts empty, so it should be set before the request is issued.
     */
    var point_name = ""

    /**
     * Every property has a default, so calling the constructor with no arguments gives empty
     * strings, zeros, an empty list or nulls.
     */
    data class Bean(
        val Id: String = "",
        val begin_time: String = "",
        val consumption_limit: Double = 0.0,
        val create_time: String = "",
        val detail_msg: List<DetailMsg> = listOf(),
        val end_time: String = "",
        val jump_address: String? = null,
        val main_point_position: String = "",
        val point_position_name: String = "",
        val point_position_platform: Int = 0,
        val point_type: Int = 0,
        val show_img_down: String? = null,
        val show_img_up: String? = null,
        val show_name: String = "",
        val sort: Int = 0,
        val state: Int = 0
    )

    /**
     * One element of Bean.detail_msg.
     */
    data class DetailMsg(
        val Id: String = "",
        val begin_time: String = "",
        val blind_box_type: BlindBoxType? = null,
        val box_num: Int = 0,
        val buyer_num: Double = 0.0,
        val draw_way: Int = 0,
        val end_time: String = "",
        val hump: String? = null,
        val img_path: List<String> = listOf(),
        val name: String = "",
        val open_price: Double = 0.0,
        val platform: String = "",
        val remark: String? = null,
        val sort: Int = 0,
        val state: Int = 0,
        val stop_time: String? = null,
        val total_draw_num: Int = 0,
        val type: Int = 0
    )

    /**
     * Declared nullable in DetailMsg, so callers must handle a missing value.
     */
    data class BlindBoxType(
        val Id: Int = 0,
        val classification: Int = 0,
        val name: String = "",
        val remark: String? = null,
        val state: Int = 0
    )
}
