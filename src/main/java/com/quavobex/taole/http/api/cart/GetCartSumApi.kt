/*
 * Builds the request for the cart total at orders/getcartsum/, carrying only a user id set through
 * one chained setter.
 */
package com.quavobex.taole.http.api.cart

import com.hjq.http.config.IRequestApi

class GetCartSumApi : IRequestApi {
    override fun getApi(): String = "orders/getcartsum/"
    
    private var user_id: String? = null
    
    fun setUserId(userId: String?): GetCartSumApi {
        user_id = userId
        return this
    }
}
