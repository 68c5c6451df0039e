/*
 * Forwards the payment dialog's confirm event, with the chosen pay method, amount and remaining
 * balance, unchanged to the activity's handlePaymentConfirm.
 */
package com.quavobex.taole.ui.activity.market

import com.quavobex.taole.ui.dialog.market.PaymentDialog

class TradeDetailPaymentListener(
    private val activity: TradeDetailActivity
) : PaymentDialog.OnPaymentListener {

    override fun onPaymentConfirm(payMethod: PaymentDialog.PayMethod, amount: String, remainingBalance: String) {
        activity.handlePaymentConfirm(payMethod, amount, remainingBalance)
    }
}
