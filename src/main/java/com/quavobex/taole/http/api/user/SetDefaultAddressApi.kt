/*
 * Targets the modifyaddresses endpoint like ModifyAddressApi, but carries an is_default flag
 * instead of a state; each setter stores one parameter and returns this for chaining.
 */
package com.quavobex.taole.http.api.user

import com.hjq.http.config.IRequestApi

/**
 * 设置默认地址（user/modifyaddresses/）
 * 入参：address_user_account 账户；addresses_id 地址ID；is_default 是否默认
 */
class SetDefaultAddressApi : IRequestApi {

    override fun getApi(): String = "/user/modifyaddresses/"

    private var address_user_account: String? = null
    private var addresses_id: String? = null
    /**
     * Stays false unless setIsDefault(true) is called.
     */
    private var is_default: Boolean = false

    fun setAddressUserAccount(account: String?): SetDefaultAddressApi {
        address_user_account = account
        return this
    }

    fun setAddressesId(addressId: String?): SetDefaultAddressApi {
        addresses_id = addressId
        return this
    }

    fun setIsDefault(isDefault: Boolean): SetDefaultAddressApi {
        is_default = isDefault
        return this
    }

    class Bean
}
