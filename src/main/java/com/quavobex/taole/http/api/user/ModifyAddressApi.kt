/*
 * Builds a request to user/modifyaddresses/ from an account, an address ID and an integer state,
 * each set through a setter that returns this for chaining; Bean has no fields, so nothing in the
 * response body is read.
 */
package com.quavobex.taole.http.api.user

import com.hjq.http.config.IRequestApi

/**
 * 修改地址（user/modifyaddresses/）
 */
class ModifyAddressApi : IRequestApi {

    override fun getApi(): String = "user/modifyaddresses/"

    private var address_user_account: String? = null
    private var addresses_id: String? = null
    /**
     * Stays 0 if setState is never called.
     */
    private var state: Int = 0

    fun setAddressUserAccount(address_user_account: String?): ModifyAddressApi {
        this.address_user_account = address_user_account
        return this
    }

    fun setAddressesId(addresses_id: String?): ModifyAddressApi {
        this.addresses_id = addresses_id
        return this
    }

    fun setState(state: Int): ModifyAddressApi {
        this.state = state
        return this
    }

    class Bean
}
