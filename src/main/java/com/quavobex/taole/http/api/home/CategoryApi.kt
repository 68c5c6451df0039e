/*
 * Describes a request to the showpointpositions path that carries a point name and a state. The
 * nested Bean and CategoryDetail classes hold the category data.
 */
package com.quavobex.taole.http.api.home

import com.hjq.http.config.IRequestApi

class CategoryApi : IRequestApi {
    override fun getApi(): String {
        return "contents/showpointpositions/"
    }

    // 点位区域
    var point_name = "滑动区域"
    var state = 4


    class Bean {
        var ppd_msg: List<CategoryDetail>? = null
        var platform = 0
        var Id = ""
        var sort =0
        var time = ""
        var name = ""

    }

    class CategoryDetail {
        val id @JvmName("id") get() = Id

        var show_img_up :String? =null //展示图片地址
        var show_img_down :String? =null //展示图片地址
        var Id = ""
        var sort =0
        var name = ""

    }

}
