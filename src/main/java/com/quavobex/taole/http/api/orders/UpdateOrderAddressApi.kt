/*
 * Describes a request to orders/updateorderaddress carrying an address id and an order id, each
 * set by a chained setter that also accepts null.
 */
package com.quavobex.taole.http.api.orders

import com.hjq.http.config.IRequestApi

class UpdateOrderAddressApi : IRequestApi{

    override fun getApi(): String {
        return "orders/updateorderaddress"
    }

    private var address_id:String? =null
    private var order_id:String? = null

    fun setAddressId(addressId:String?):UpdateOrderAddressApi{
        this.address_id = addressId
        return this
    }

    fun setOrderId(orderId:String?):UpdateOrderAddressApi{
        this.order_id = orderId
        return this
    }

    class Bean{
        /**
         * The private setters leave code, data and msg readable from outside but writable only
         * inside Bean.
         */
        var code:Int? = null
            private set
        var data:Any? = null
            private set
        var msg:String? = null
            private set
    }

}
