/*
 * Listens to WinRecordDialog and only writes logs. An item click logs the record's user and
 * product names under the BlindBoxDetailActivity tag, and closing logs a message. No state or
 * dialog is changed.
 */
package com.quavobex.taole.ui.activity.blindbox

import android.util.Log
import com.hjq.base.BaseDialog
import com.quavobex.taole.bean.WinRecordBean
import com.quavobex.taole.ui.dialog.blindbox.WinRecordDialog

class BlindBoxDetailWinRecordDialogListener() : WinRecordDialog.OnListener {
    override fun onRecordItemClick(record: WinRecordBean) {
        Log.d("BlindBoxDetailActivity", "点击获奖记录: ${record.userName} - ${record.productName}")
    }

    override fun onClose(dialog: BaseDialog?) {
        Log.d("BlindBoxDetailActivity", "关闭抽奖记录对话框")
    }
}
