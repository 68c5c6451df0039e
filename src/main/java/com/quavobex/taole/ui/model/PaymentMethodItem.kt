package com.quavobex.taole.ui.model

import com.quavobex.taole.ui.dialog.market.PaymentDialog

/**
 * 支付方式数据类
 */
data class PaymentMethodItem(
    val id: Int,
    val name: String,
    val iconRes: Int,
    val payMethod: PaymentDialog.PayMethod,
    val balance: String? = null,
    val freeCurrency: String? = null,
    var isSelected: Boolean = false,
    var isPeachBlossomSelected: Boolean = false // 桃花选中状态
) {
    // The payment dialogs' argument names: title/method for name, icon/iconResId for iconRes,
    // rightText/foregroundAmount for balance, backgroundAmount for freeCurrency.
    constructor(
        id: Int, payMethod: PaymentDialog.PayMethod, title: String? = null, method: String? = null,
        icon: Int = 0, iconResId: Int = icon, iconRes: Int = iconResId,
        rightText: String? = null, foregroundAmount: String? = rightText, balance: String? = foregroundAmount,
        backgroundAmount: String? = null, isSelected: Boolean = false, isPeachBlossomSelected: Boolean = false
    ) : this(id = id, name = title ?: method ?: "", iconRes = iconRes, payMethod = payMethod, balance = balance,
        freeCurrency = backgroundAmount, isSelected = isSelected, isPeachBlossomSelected = isPeachBlossomSelected)
}
