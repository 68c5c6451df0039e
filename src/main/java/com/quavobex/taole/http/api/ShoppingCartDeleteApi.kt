/*
 * Describes the orders/deleteshoppingcart/ request with one field, the list of SKU ids to remove;
 * it starts empty, and setSkuIds replaces the whole list rather than appending to it.
 */
package com.quavobex.taole.http.api

import com.hjq.http.config.IRequestApi

/**
 * 从购物车删除商品接口
 */
class ShoppingCartDeleteApi : IRequestApi {

    private var sku_id: List<String> = emptyList()

    override fun getApi(): String {
        return "orders/deleteshoppingcart/"
    }

    /**
     * 设置要删除的SKU ID列表
     */
    fun setSkuIds(skuIds: List<String>): ShoppingCartDeleteApi {
        this.sku_id = skuIds
        return this
    }

    /**
     * 获取要删除的SKU ID列表
     */
    fun getSkuIds(): List<String> = sku_id

    class Bean
}
