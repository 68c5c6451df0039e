/*
 * Builds a centered, scale-animated, cancelable dialog that shows a recharge amount and reports
 * the payment method the user confirms. Callers set the price and listener through the chained
 * setters, then show the dialog. onClick routes taps on the views registered in init: the close
 * icon only dismisses, and continue reports "支付宝" to the listener and then dismisses.
 */
package com.quavobex.taole.ui.dialog.peach

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.shape.layout.ShapeLinearLayout
import com.hjq.shape.view.ShapeButton
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.utils.TextFormatUtils

class MyPeachRechargeSubmitDialog {
    interface OnListener {
        fun onMethodSelected(method: String)
    }
    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        // 支付方式选择监听
        private var listener: OnListener? = null
        /**
         * Each view is looked up on first access, so the content view set in init must already
         * exist; all are nullable, so calls on a missing id are skipped.
         */
        private val tvPrice: TextView? by lazy { findViewById(R.id.tv_price) }
        private val ivClose: ImageView? by lazy { findViewById(R.id.iv_close) }
        private val llAlipayOption: ShapeLinearLayout? by lazy { findViewById(R.id.ll_alipay_option) }
        private val btnContinue: ShapeButton? by lazy { findViewById(R.id.btn_continue) }

        /**
         * The layout must be set before setOnClickListener reads the lazy views, or the lookups
         * find nothing.
         */
        init {
            setContentView(R.layout.dialog_my_peach_recharge_submit)
            setGravity(Gravity.CENTER)
            setAnimStyle(AnimAction.ANIM_SCALE)
            setCancelable(true)
            // 使用可变参数传递多个 View
            setOnClickListener(llAlipayOption, btnContinue, ivClose)
        }

        // 设置金额
        @SuppressLint("SetTextI18n")
        fun setPrice(price: Double): Builder {
            // For example, formatted text "12" would show as "¥12RMB"; the number formatting
            // itself comes from TextFormatUtils.
            tvPrice?.text = "¥" + TextFormatUtils.formatSmartNumber(price) + "RMB"
            return this
        }

        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }

        @SingleClick
        override fun onClick(view: View) {
            when (view.id) {
                R.id.iv_close -> dismiss()

                R.id.ll_alipay_option -> {
                }

                R.id.btn_continue -> {
                    // The callback runs before dismiss, while the dialog is still showing; with no
                    // listener set, the tap only closes the dialog.
                    listener?.onMethodSelected("支付宝")
                    dismiss()
                }

            }
        }
    }
}
