/*
 * Builds the select-state request for orders/updateselectstate/, carrying a selected flag and an
 * is_all flag. Both are set through chained setters that accept only non-null values, and both
 * read back as null until set.
 */
package com.quavobex.taole.http.api.cart

import com.hjq.http.config.IRequestApi

class ShoppingCartSelectAllApi : IRequestApi {
    override fun getApi(): String = "orders/updateselectstate/"
    
    private var cart_is_select: Boolean? = null
    private var is_all: Boolean? = null
    
    fun setCartIsSelect(isSelect: Boolean): ShoppingCartSelectAllApi {
        cart_is_select = isSelect
        return this
    }
    
    fun setIsAll(isAll: Boolean): ShoppingCartSelectAllApi {
        is_all = isAll
        return this
    }
    
    fun getCartIsSelect(): Boolean? = cart_is_select
    fun getIsAll(): Boolean? = is_all
    
    class Bean {
    }
}
