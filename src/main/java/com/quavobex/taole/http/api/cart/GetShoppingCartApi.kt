/*
 * Requests a user's cart from orders/getshoppingcart/ and describes the reply as a list of
 * CartItem rows. Each CartItem keeps its data in private snake_case fields. It exposes that data
 * twice: through get functions and through read-only properties that just call those functions.
 */
package com.quavobex.taole.http.api.cart

import com.hjq.http.config.IRequestApi

class GetShoppingCartApi : IRequestApi {

    private var user_id: String? = null

    override fun getApi(): String = "orders/getshoppingcart/"

    fun setUserId(userId: String?): GetShoppingCartApi {
        this.user_id = userId
        return this
    }

    fun getUserId(): String? {
        return user_id
    }

    /**
     * Extends ArrayList, so the reply is parsed as an array with one CartItem per element; an
     * empty cart gives an empty Bean.
     */
    class Bean : ArrayList<CartItem>()

    class CartItem {
        val cartId: Int? @JvmName("cartId") get() = getCartId()
        val cartSkuNum: Int? @JvmName("cartSkuNum") get() = getCartSkuNum()
        val goodsId: String? @JvmName("goodsId") get() = getGoodsId()
        val goodsName: String? @JvmName("goodsName") get() = getGoodsName()
        val goodsState: Int? @JvmName("goodsState") get() = getGoodsState()
        val skuAvailableNum: Int? @JvmName("skuAvailableNum") get() = getSkuAvailableNum()
        val skuId: String? @JvmName("skuId") get() = getSkuId()
        val skuImg: List<String>? @JvmName("skuImg") get() = getSkuImg()
        val skuPrice: Double? @JvmName("skuPrice") get() = getSkuPrice()
        val skuSpecification: String? @JvmName("skuSpecification") get() = getSkuSpecification()
        val isCartSelected: Boolean? @JvmName("cartSelected") get() = isCartSelected()

        /**
         * Only these private vars have backing fields, because the properties above are computed
         * and hold nothing. A field-based parser therefore writes here, and every value stays null
         * until it is filled.
         */
        private var Cart_Id: Int? = null
        private var goods_id: String? = null
        private var goods_name: String? = null
        private var goods_state: Int? = null
        private var goods_available_num: Int? = null  // 商品总库存
        private var sku_id: String? = null
        private var sku_available_num: Int? = null    // SKU可用库存
        private var cart_is_select: Boolean? = null
        private var sku_specification: String? = null
        private var sku_price: Double? = null
        private var sku_img: List<String>? = null
        private var cart_sku_num: Int? = null
        
        fun getCartId(): Int? = Cart_Id
        fun getGoodsId(): String? = goods_id
        fun getGoodsName(): String? = goods_name
        fun getGoodsState(): Int? = goods_state
        fun getGoodsAvailableNum(): Int? = goods_available_num
        fun getSkuId(): String? = sku_id
        fun getSkuAvailableNum(): Int? = sku_available_num
        fun isCartSelected(): Boolean? = cart_is_select
        fun getSkuSpecification(): String? = sku_specification
        fun getSkuPrice(): Double? = sku_price
        fun getSkuImg(): List<String>? = sku_img
        fun getCartSkuNum(): Int? = cart_sku_num
    }
}
