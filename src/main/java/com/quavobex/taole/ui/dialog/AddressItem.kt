package com.quavobex.taole.ui.dialog

/**
 * One row of the region picker in ApiAddressDialog: a province, city or area name with its region code
 * (from GetUrbanRuralApi's Province/City/AreaItem).
 */
data class AddressItem(
    val name: String,
    val code: Long
)
