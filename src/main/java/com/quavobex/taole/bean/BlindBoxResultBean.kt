/*
 * A Parcelable draw result naming the won product, its prize and its box. The secondary
 * constructor fills only the id, name, image, prize name and box id, and leaves the description,
 * level, rare flag and draw time at their defaults.
 */
package com.quavobex.taole.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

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
) : Parcelable {
    // The draw screens' argument names; rarity is the prize name, singleBoxId the box id.
    constructor(id: String, name: String, image: String, rarity: String = "", singleBoxId: String = "", prize_name: String = rarity, blind_box_id: String = singleBoxId) :
        this(productId = id, productName = name, productImage = image, prize_name = prize_name, blindBoxId = blind_box_id)
}
