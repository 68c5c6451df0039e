package com.quavobex.taole.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A delivery address of the user. Parcelable, so a chosen address can be passed back through an Intent
 * ("selectedAddress").
 */
@Parcelize
data class AddressBean(
    val id: String,
    @get:JvmName("name")
    val name: String,
    val phone: String,
    val province: String,
    val city: String,
    val district: String,
    val detailAddress: String,
    val isDefault: Boolean,
    val createTime: String = "",
    val updateTime: String = ""
) : Parcelable {

    /** Province, city, district and street, joined without separators. */
    val fullAddress: String @JvmName("fullAddress") get() = getFullAddress()

    fun getName(): String = name

    fun getFullAddress(): String = "$province$city$district$detailAddress"

    /** An 11-digit mobile number with its middle four digits masked, e.g. "138****5678"; other numbers as they are. */
    fun getFormattedPhone(): String {
        return if (phone.length == 11) {
            phone.substring(0, 3) + "****" + phone.substring(7)
        } else {
            phone
        }
    }
}
