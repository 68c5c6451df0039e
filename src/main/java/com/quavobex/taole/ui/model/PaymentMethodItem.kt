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
)
