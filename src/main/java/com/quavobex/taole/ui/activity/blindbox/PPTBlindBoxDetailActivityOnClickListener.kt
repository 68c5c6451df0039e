/*
 * Implements the notice dialog's confirm and close callbacks, but both bodies are empty, so
 * neither action does anything here.
 */
package com.quavobex.taole.ui.activity.blindbox

import com.hjq.base.BaseDialog
import com.quavobex.taole.ui.dialog.BlindBoxNoticeDialog

class PPTBlindBoxDetailActivityOnClickListener : BlindBoxNoticeDialog.OnListener {


    override fun onConfirm(dialog: BaseDialog) {

    }

    override fun onClose(dialog: BaseDialog) {

    }

}
