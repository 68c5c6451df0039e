/*
 * Builds a centred, scale-animated dialog from the customer_service_dialog layout, and the only
 * click it handles is the close icon, which dismisses it.
 */
package com.quavobex.taole.ui.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick

/**
 * 客服弹窗：展示客服二维码，供用户扫码添加（微信版本不支持客服会话时使用）
 */
class CustomerServiceDialog {

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        private val closeView: ImageView? by lazy { findViewById(R.id.iv_close) }

        init {
            setContentView(R.layout.customer_service_dialog)
            setAnimStyle(AnimAction.ANIM_SCALE)
            setGravity(Gravity.CENTER)
            // The close view is looked up lazily here, after setContentView, so findViewById
            // searches the layout that was just set.
            setOnClickListener(closeView)
        }

        @SingleClick
        override fun onClick(view: View) {
            if (view === closeView) {
                dismiss()
            }
        }
    }
}
