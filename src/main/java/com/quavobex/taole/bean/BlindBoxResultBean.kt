package com.quavobex.taole.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelable, so a draw result can be passed through an Intent or Bundle.
 */
@Parcelize
data class BlindBoxResultBean(
    val productId: String = "",
    val productName: String = "",
    val productImage: String = "",
    val productDescription: String = "",
    val prize_name: String = "",
    val prizeLevel: String = "",
    val blindBoxId: String = "",
    val isRare: Boolean = false,
    val drawTime: Long = 0
) : Parcelable
