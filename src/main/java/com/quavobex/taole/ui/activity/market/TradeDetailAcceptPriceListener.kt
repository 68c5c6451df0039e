/*
 * Handles the two buttons of a confirm dialog for accepting one participant's offer. Cancelling
 * only writes a debug log. Confirming logs the participant's nickname, shows a toast naming them,
 * and then has the activity reload the trade detail data.
 */
package com.quavobex.taole.ui.activity.market

import android.util.Log
import com.hjq.base.BaseDialog
import com.quavobex.taole.ui.adapter.TradeDetailParticipantAdapter
import com.quavobex.taole.ui.dialog.CommonConfirmDialog

class TradeDetailAcceptPriceListener(
    private val item: TradeDetailParticipantAdapter.ParticipantItem,
    private val activity: TradeDetailActivity
) : CommonConfirmDialog.OnListener {

    override fun onCancel(dialog: BaseDialog?) {
        // 用户取消不进行任何操作
        Log.d("TradeDetailActivity", "用户取消接受出价")
    }

    override fun onConfirm(dialog: BaseDialog?) {
        // 接受出价后提示并刷新数据
        Log.d("TradeDetailActivity", "用户确认接受出价，用户: ${item.nickname}")
        activity.toast("已接受用户 ${item.nickname} 的出价")
        activity.loadTradeDetailData()
    }
}
