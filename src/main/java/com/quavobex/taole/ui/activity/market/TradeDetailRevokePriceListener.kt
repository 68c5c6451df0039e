/*
 * Handles the confirm dialog for withdrawing a bid. Cancelling only logs. Confirming logs the
 * nickname and asks the activity to cancel the bidding, passing only the participant's nickname
 * and no account.
 */
package com.quavobex.taole.ui.activity.market

import android.util.Log
import com.hjq.base.BaseDialog
import com.quavobex.taole.ui.adapter.TradeDetailParticipantAdapter
import com.quavobex.taole.ui.dialog.CommonConfirmDialog

class TradeDetailRevokePriceListener(
    private val item: TradeDetailParticipantAdapter.ParticipantItem,
    private val activity: TradeDetailActivity
) : CommonConfirmDialog.OnListener {

    override fun onCancel(dialog: BaseDialog?) {
        // 用户取消不进行任何操作
        Log.d("TradeDetailActivity", "用户取消撤回出价")
    }

    override fun onConfirm(dialog: BaseDialog?) {

        // 用户确认后，调用cancelBidding接口撤回出价
        Log.d("TradeDetailActivity", "用户确认撤回出价，用户: ${item.nickname}")
        activity.cancelBidding(item.nickname)
    }
}
