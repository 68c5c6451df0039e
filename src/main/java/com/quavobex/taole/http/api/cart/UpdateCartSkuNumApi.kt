/*
 * Builds a cart quantity update for orders/updatecartskunum with nullable cart_id, sku_id and num,
 * and maps the reply onto a Bean with code, msg and data.
 */
package com.quavobex.taole.http.api.cart

import com.hjq.http.config.IRequestApi

class UpdateCartSkuNumApi : IRequestApi {
    override fun getApi(): String = "orders/updatecartskunum"
    
    private var cart_id: Int? = null
    private var sku_id: String? = null
    private var num: Int? = null
    
    fun setCartId(cartId: Int?): UpdateCartSkuNumApi {
        cart_id = cartId
        return this
    }
    
    fun setSkuId(skuId: String?): UpdateCartSkuNumApi {
        sku_id = skuId
        return this
    }
    
    fun setNum(num: Int?): UpdateCartSkuNumApi {
        // The parameter shadows the field, so this.num is needed to assign the field rather than
        // the parameter.
        this.num = num
        return this
    }
    
    class Bean {
        val code: Int? = null
        val msg: String? = null
        val data: Any? = null
    }
}
