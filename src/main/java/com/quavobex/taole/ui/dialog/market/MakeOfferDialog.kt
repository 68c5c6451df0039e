/*
 * Builds a bottom-sheet dialog for entering a whole-number offer: setMinStartPrice stores the
 * floor and shows it as a hint, and confirm parses the field, checks it against that floor and
 * passes it to the listener. Close dismisses the dialog, while a rejected offer only shows a toast
 * and keeps the input.
 */
package com.quavobex.taole.ui.dialog.market

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.toast.ToastUtils
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.utils.TextFormatUtils
import kotlin.math.ceil

/**
 * 出价弹窗：输入出价桃子数（整数，不低于起拍价），确认后交给监听器。
 * The dialog stays open after a confirmed offer; the caller dismisses it once the offer is confirmed.
 */
class MakeOfferDialog {

    interface OnOfferListener {
        /**
         * Receives an amount that is positive and at least the start price rounded up.
         */
        fun onOfferConfirm(amount: Int)
    }

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        private val etOfferAmount: EditText? by lazy { findViewById(R.id.et_offer_amount) }
        private val tvOfferAmountTip: TextView? by lazy { findViewById(R.id.tv_offer_amount_tip) }
        private val ivClose: ImageView? by lazy { findViewById(R.id.iv_make_offer_dialog_close) }
        private val btnConfirmPrice: View? by lazy { findViewById(R.id.btn_confirm_price) }

        /** 最低起拍价（桃子） */
        private var minStartPrice: Double = 0.0
        /**
         * Without a listener, a valid offer goes nowhere and the dialog stays open.
         */
        private var listener: OnOfferListener? = null

        init {
            setContentView(R.layout.make_offer_dialog)
            setAnimStyle(AnimAction.ANIM_BOTTOM)
            setGravity(Gravity.BOTTOM)
            setCancelable(true)
            etOfferAmount?.apply {
                inputType = InputType.TYPE_CLASS_NUMBER
                // Nine digits keep toIntOrNull from overflowing.
                filters = arrayOf(InputFilter.LengthFilter(9))
            }
            setOnClickListener(ivClose, btnConfirmPrice)
        }

        /**
         * 设置最低起拍价
         */
        fun setMinStartPrice(price: Double): Builder {
            minStartPrice = price
            // The floor starts at 0.0, so before this is called any positive amount passes.
            tvOfferAmountTip?.text = "出价不能低于${TextFormatUtils.formatSmartNumber(price)}桃子"
            return this
        }

        fun setOnOfferListener(listener: OnOfferListener?): Builder {
            this.listener = listener
            return this
        }

        @SingleClick
        override fun onClick(view: View) {
            when (view) {
                ivClose -> dismiss()
                btnConfirmPrice -> confirmOffer()
            }
        }

        /**
         * 校验出价并回调
         */
        private fun confirmOffer() {
            val amountText = etOfferAmount?.text?.toString()?.trim() ?: ""
            // Empty text, or text that is not a whole number, gives null and is rejected with zero
            // below.
            val amount = amountText.toIntOrNull()
            if (amount == null || amount <= 0) {
                ToastUtils.show("请输入出价金额")
                return
            }
            // Offers are whole peaches, so a fractional start price is rounded up.
            if (amount < ceil(minStartPrice)) {
                // Example: a start price of 12.5 rounds up to 13, so 12 is rejected and 13 passes;
                // the toast shows the unrounded price as formatted.
                ToastUtils.show("出价不能低于${TextFormatUtils.formatSmartNumber(minStartPrice)}桃子")
                return
            }
            listener?.onOfferConfirm(amount)
        }
    }
}
