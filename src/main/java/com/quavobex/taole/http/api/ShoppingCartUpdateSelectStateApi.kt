/*
 * Describes the orders/updateselectstate/ request that sets whether one cart entry, named by
 * commodity id and SKU id, is selected. The setters accept only non-null values and return this
 * for chaining, while the getters read the same fields back.
 */
package com.quavobex.taole.http.api

import com.hjq.http.config.IRequestApi

/**
 * 购物车更新商品选中状态接口
 */
class ShoppingCartUpdateSelectStateApi : IRequestApi {

    private var commodity_id: String? = null
    private var sku_id: String? = null
    /**
     * Every field starts null, so a getter returns null until its setter has been called.
     */
    private var cart_is_select: Boolean? = null

    override fun getApi(): String {
        return "orders/updateselectstate/"
    }

    /**
     * 设置商品ID
     */
    fun setCommodityId(commodityId: String): ShoppingCartUpdateSelectStateApi {
        this.commodity_id = commodityId
        return this
    }

    /**
     * 设置SKU ID
     */
    fun setSkuId(skuId: String): ShoppingCartUpdateSelectStateApi {
        this.sku_id = skuId
        return this
    }

    /**
     * 设置选中状态
     */
    fun setCartIsSelect(cartIsSelect: Boolean): ShoppingCartUpdateSelectStateApi {
        this.cart_is_select = cartIsSelect
        return this
    }

    /**
     * 获取商品ID
     */
    fun getCommodityId(): String? = commodity_id

    /**
     * 获取SKU ID
     */
    fun getSkuId(): String? = sku_id

    /**
     * 获取选中状态
     */
    fun getCartIsSelect(): Boolean? = cart_is_select

    class Bean
}
