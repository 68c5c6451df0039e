/*
 * Builds the selection update for orders/updateselectstate, carrying a sku id, a commodity id, a
 * selected flag and an is_all flag. Each is nullable and set by a chained setter, and the reply
 * maps to code, msg and data.
 */
package com.quavobex.taole.http.api.cart

import com.hjq.http.config.IRequestApi

class UpdateSelectStateApi : IRequestApi {
    override fun getApi(): String = "orders/updateselectstate"
    
    private var sku_id: String? = null
    private var commodity_id: String? = null
    private var cart_is_select: Boolean? = null
    private var is_all: Boolean? = null
    
    fun setSkuId(skuId: String?): UpdateSelectStateApi {
        sku_id = skuId
        return this
    }
    
    fun setCommodityId(commodityId: String?): UpdateSelectStateApi {
        commodity_id = commodityId
        return this
    }
    
    fun setCartIsSelect(cartIsSelect: Boolean?): UpdateSelectStateApi {
        cart_is_select = cartIsSelect
        return this
    }
    
    fun setIsAll(isAll: Boolean?): UpdateSelectStateApi {
        is_all = isAll
        return this
    }
    
    /**
     * Declared as val with null defaults, so app code cannot assign them; they stay null unless
     * the response parser fills them.
     */
    class Bean {
        val code: Int? = null
        val msg: String? = null
        val data: Any? = null
    }
}
