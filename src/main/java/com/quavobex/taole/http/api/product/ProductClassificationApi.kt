package com.quavobex.taole.http.api.product

import com.hjq.http.config.IRequestApi

/**
 * 商品分类列表，用于商品筛选。Its sibling ProductCountByClassificationApi counts the products of one
 * classification.
 */
class ProductClassificationApi : IRequestApi {

    override fun getApi(): String {
        return "products/showclassification/"
    }

    /**
     * One classification. isSelected is not sent by the server: the filter dialog keeps its selection in it,
     * and id -1 stands for "全部" (all), which the dialog adds itself.
     */
    class Bean {
        var id: Int = 0
        var name: String? = null
        var level: Int = 0
        var isSelected: Boolean = false
    }
}
