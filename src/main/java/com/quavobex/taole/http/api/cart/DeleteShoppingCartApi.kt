/*
 * Builds the cart-deletion request for orders/deleteshoppingcart, naming items by SKU ids,
 * commodity ids, or both, plus a user id. Each list can be replaced whole through the List or
 * vararg setters, or grown one id at a time with the add methods. Every call returns the same
 * instance for chaining.
 */
package com.quavobex.taole.http.api.cart

import com.hjq.http.config.IRequestApi

class DeleteShoppingCartApi : IRequestApi {
    override fun getApi(): String = "orders/deleteshoppingcart"
    
    private var user_id: String? = null
    private var sku_id: List<String>? = null
    private var commodity_id: List<String>? = null
    
    fun setUserId(userId: String?): DeleteShoppingCartApi {
        user_id = userId
        return this
    }
    
    fun setSkuIds(skuIds: List<String>?): DeleteShoppingCartApi {
        sku_id = skuIds
        return this
    }
    
    /**
     * Calling this with no arguments stores an empty list, not null; to clear the field, pass null
     * to the List overload instead.
     */
    fun setSkuIds(vararg skuIds: String): DeleteShoppingCartApi {
        sku_id = skuIds.toList()
        return this
    }
    
    fun setCommodityIds(commodityIds: List<String>?): DeleteShoppingCartApi {
        commodity_id = commodityIds
        return this
    }
    
    fun setCommodityIds(vararg commodityIds: String): DeleteShoppingCartApi {
        commodity_id = commodityIds.toList()
        return this
    }
    
    fun addSkuId(skuId: String): DeleteShoppingCartApi {
        // Copies into a new list, so a list handed to setSkuIds is never mutated; a null field
        // starts a fresh list.
        val currentList = sku_id?.toMutableList() ?: mutableListOf()
        currentList.add(skuId)
        sku_id = currentList
        return this
    }
    
    fun addCommodityId(commodityId: String): DeleteShoppingCartApi {
        val currentList = commodity_id?.toMutableList() ?: mutableListOf()
        currentList.add(commodityId)
        commodity_id = currentList
        return this
    }
    
    class Bean {
        val code: Int? = null
        val msg: String? = null
        val data: Any? = null
    }
}
