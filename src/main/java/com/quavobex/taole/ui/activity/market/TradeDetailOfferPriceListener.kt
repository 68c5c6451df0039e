/*
 * Handles the trade prompt shown for one participant's offer. Cancelling only logs. Confirming
 * logs the nickname and asks the activity to send the confirm-trade request for that participant,
 * with auction type 2.
 */
package com.quavobex.taole.ui.activity.market

import android.util.Log
import com.quavobex.taole.ui.adapter.TradeDetailParticipantAdapter
import com.quavobex.taole.ui.dialog.market.TradePromptDialog

class TradeDetailOfferPriceListener(
    private val item: TradeDetailParticipantAdapter.ParticipantItem,
    private val activity: TradeDetailActivity
) : TradePromptDialog.OnTradePromptListener {

    override fun onCancel() {
        // 用户取消不进行任何操作
        Log.d("TradeDetailActivity", "用户取消与 ${item.nickname} 的交易")
    }

    override fun onConfirm() {
        // 当用户确认交易时，调用集市确认交易接口
        Log.d("TradeDetailActivity", "用户确认与 ${item.nickname} 的交易")
        activity.callTransferAccountsApi(item, 2)
    }
}
