/*
 * Builds the request that adds a SKU to the shopping cart at orders/addshoppingcart. Chained
 * setters fill the private fields, and EasyHttp reads those fields as request parameters, so their
 * snake_case names are the keys.
 */
package com.quavobex.taole.http.api.cart

import com.hjq.http.config.IRequestApi

class AddShoppingCartApi : IRequestApi {
    override fun getApi(): String = "orders/addshoppingcart"
    
    private var sku_id: String? = null
    private var cart_sku_num: Int? = null
    private var is_cumulative: Boolean? = null
    
    fun setSkuId(skuId: String?): AddShoppingCartApi {
        sku_id = skuId
        return this
    }
    
    fun setCartSkuNum(cartSkuNum: Int?): AddShoppingCartApi {
        cart_sku_num = cartSkuNum
        return this
    }
    
    fun setIsCumulative(isCumulative: Boolean?): AddShoppingCartApi {
        is_cumulative = isCumulative
        return this
    }
    
    /**
     * Declares no fields, so nothing from the reply body is kept on it.
     */
    class Bean {
    }
}
