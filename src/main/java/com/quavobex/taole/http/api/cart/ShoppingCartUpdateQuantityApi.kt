/*
 * Builds the quantity update for one cart row at orders/updatecartskunum/, sending cart_id, num
 * and sku_id set through chained setters.
 */
package com.quavobex.taole.http.api.cart

import com.hjq.http.config.IRequestApi

class ShoppingCartUpdateQuantityApi : IRequestApi {
    override fun getApi(): String = "orders/updatecartskunum/"

    /**
     * Unlike the nullable fields in the other cart requests, these default to 0 and an empty
     * string, so a skipped setter leaves a value in place rather than null.
     */
    private var cart_id: Int = 0  // 购物车ID
    private var num: Int = 0      // 商品数量
    private var sku_id: String = "" // 商品规格ID

    // 设置cart_id
    fun setCartId(cartId: Int): ShoppingCartUpdateQuantityApi {
        this.cart_id = cartId
        return this
    }

    // 获取cart_id
    fun getCartId(): Int = cart_id

    // 设置num
    fun setNum(quantity: Int): ShoppingCartUpdateQuantityApi {
        this.num = quantity
        return this
    }

    // 获取num
    fun getNum(): Int = num

    // 设置sku_id
    fun setSkuId(skuId: String): ShoppingCartUpdateQuantityApi {
        this.sku_id = skuId
        return this
    }

    // 获取sku_id
    fun getSkuId(): String = sku_id

    class Bean {
    }
}
