package com.quavobex.taole.manager

import com.quavobex.taole.bean.AddressBean

/** Remembers the delivery address last chosen, so the next address list load picks it again. */
object AddressManager {

    private var selectedAddressId: String? = null

    fun setSelectedAddress(address: AddressBean) {
        setSelectedAddressId(address.id)
    }

    fun setSelectedAddressId(id: String) {
        selectedAddressId = id.ifEmpty { null }
    }

    /** The id of the address last chosen, or null when none was. */
    fun getSelectedAddressId(): String? = selectedAddressId
}
