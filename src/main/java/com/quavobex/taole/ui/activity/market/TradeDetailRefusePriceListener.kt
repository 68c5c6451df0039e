/*
 * Handles the confirm dialog for refusing one participant's offer. Cancelling only logs.
 * Confirming logs the nickname and asks the activity to refuse the bid, passing both the
 * participant's account and nickname.
 */
package com.quavobex.taole.ui.activity.market

import android.util.Log
import com.hjq.base.BaseDialog
import com.quavobex.taole.ui.adapter.TradeDetailParticipantAdapter
import com.quavobex.taole.ui.dialog.CommonConfirmDialog

class TradeDetailRefusePriceListener(
    private val item: TradeDetailParticipantAdapter.ParticipantItem,
    private val activity: TradeDetailActivity
) : CommonConfirmDialog.OnListener {

    override fun onCancel(dialog: BaseDialog?) {
        // 用户取消不进行任何操作
        Log.d("TradeDetailActivity", "用户取消拒绝交易")
    }

    override fun onConfirm(dialog: BaseDialog?) {
        // 用户确认后，调用refuseBidding接口拒绝出价
        Log.d("TradeDetailActivity", "用户确认拒绝交易，用户: ${item.nickname}")
        activity.refuseBidding(item.account,item.nickname)
    }
}
