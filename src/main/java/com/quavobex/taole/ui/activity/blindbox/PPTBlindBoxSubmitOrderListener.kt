/*
 * Handles the result dialog's buttons for opened boxes, keeping the activity, result list and box
 * id so that the next and close actions can pass them back to the activity.
 */
package com.quavobex.taole.ui.activity.blindbox

import com.hjq.base.BaseDialog
import com.quavobex.taole.bean.BlindBoxResultBean
import com.quavobex.taole.ui.dialog.blindbox.ppt.PPTBlindBoxResultDialog

class PPTBlindBoxSubmitOrderListener(
    private val activity: PPTBlindBoxDetailActivity,
    private val resultList: java.util.ArrayList<BlindBoxResultBean>,
    private val blindBoxId: String
) : PPTBlindBoxResultDialog.OnListener {
    override fun onNextClick(dialog: BaseDialog?) {
        // 下一发
        android.util.Log.d("PPT", "点击下一发")
        dialog?.dismiss()
        // Dismisses first, then hands the same results and box id back to the activity.
        activity.openBlindBoxResultList(resultList, blindBoxId)
    }

    override fun onOpenAllClick(dialog: BaseDialog?) {
        // 一键开启
        android.util.Log.d("PPT", "点击一键开启")
        dialog?.dismiss()
    }

    /**
     * Unlike the other two callbacks, this one does not dismiss the dialog before handing the
     * results back.
     */
    override fun onClose(dialog: BaseDialog?) {
        android.util.Log.d("PPT", "对话框关闭")
        activity.openBlindBoxResultList(resultList, blindBoxId)
    }
}
