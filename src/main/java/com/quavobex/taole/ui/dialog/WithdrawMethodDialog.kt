/*
 * Builds a centred dialog that offers one withdrawal method; continuing reports that method to the
 * listener and closes, while the close icon just closes. Clicks are told apart by view id rather
 * than by the view references.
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
 * 提现方式选择弹窗（目前仅支持支付宝）
 */
class WithdrawMethodDialog {

    interface OnListener {
        /**
         * Called with the method's display name, here always "支付宝", just before the dialog
         * dismisses.
         */
        fun onMethodSelected(method: String)
    }

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        // 提现方式选择监听
        private var listener: OnListener? = null

        private val ivClose: ImageView? by lazy { findViewById(R.id.iv_close) }
        private val llAlipayOption: View? by lazy { findViewById(R.id.ll_alipay_option) }
        private val btnContinue: View? by lazy { findViewById(R.id.btn_continue) }

        init {
            setContentView(R.layout.dialog_withdraw_method)
            setGravity(Gravity.CENTER)
            setAnimStyle(AnimAction.ANIM_SCALE)
            setCancelable(true)
            // The option row is registered too, so taps on it reach onClick, where they change
            // nothing.
            setOnClickListener(llAlipayOption, btnContinue, ivClose)
        }

        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }

        @SingleClick
        override fun onClick(view: View) {
            when (view.id) {
                R.id.iv_close -> dismiss()

                // Alipay is the only method, so it is always the one selected.
                R.id.ll_alipay_option -> {
                }

                R.id.btn_continue -> {
                    // With no listener set, the press still dismisses and nothing is reported.
                    listener?.onMethodSelected("支付宝")
                    dismiss()
                }
            }
        }
    }
}
