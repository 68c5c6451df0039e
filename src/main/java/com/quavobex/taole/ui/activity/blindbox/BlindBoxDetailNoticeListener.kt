/*
 * Implements BlindBoxNoticeDialog.OnListener with empty close and confirm handlers, so neither
 * callback does anything here.
 */
package com.quavobex.taole.ui.activity.blindbox

import com.hjq.base.BaseDialog
import com.quavobex.taole.ui.dialog.BlindBoxNoticeDialog

class BlindBoxDetailNoticeListener : BlindBoxNoticeDialog.OnListener {
    override fun onClose(dialog: BaseDialog) {
    }

    override fun onConfirm(dialog: BaseDialog) {
    }
}
