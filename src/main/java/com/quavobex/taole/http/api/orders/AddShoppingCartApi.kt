/*
 * Describes the request that puts a SKU into a user's shopping cart: getApi gives the path,
 * setters fill the fields and return the same instance for chaining, and getters read them back.
 * Quantity defaults to 1 and is_cumulative to true, so setting only the two ids leaves one unit
 * with the cumulative flag on.
 */
package com.quavobex.taole.http.api.orders

import com.hjq.http.config.IRequestApi

class AddShoppingCartApi :IRequestApi{

    private var user_id: String? = null
    private var sku_id: String? = null
    private var cart_sku_num: Int = 1
    private var is_cumulative: Boolean = true

    override fun getApi(): String {
        return "orders/addshoppingcart/"
    }

    /**
     * Accepts any Int, including zero or negative; no range check is done here.
     */
    fun setCartSkuNum(num : Int): AddShoppingCartApi {
        cart_sku_num = num
        return this
    }

    fun setIsCumulative(cumulative : Boolean): AddShoppingCartApi {
        is_cumulative = cumulative
        return this
    }

    fun setSkuId(skuId: String?): AddShoppingCartApi {
        sku_id = skuId
        return this
    }
    fun setUserId(userId: String?): AddShoppingCartApi {
        user_id = userId
        return this
    }

    fun getCartSkuNum(): Int {
        return cart_sku_num
    }

    fun getIsCumulative(): Boolean {
        return is_cumulative
    }

    fun getSkuId(): String? {
        return sku_id
    }

    fun getUserId(): String? {
        return user_id
    }

    /**
     * Has no fields, so nothing from the response body is kept on it.
     */
    class Bean
}
