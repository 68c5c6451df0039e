/*
 * Shows a centered, cancelable confirmation dialog for a trade, with the trader name masked, the
 * amount as a whole number with a unit suffix, and a warning line. The setters only store values
 * in fields. create() copies them into the views once, so values set after create() do not reach a
 * dialog already built. Either button dismisses the dialog first and then notifies the listener.
 */
package com.quavobex.taole.ui.dialog.market

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.ext.maskSensitiveInfo

class TradePromptDialog {

    /**
     * Implementers must supply both callbacks, because neither has a default body.
     */
    interface OnTradePromptListener {
        fun onConfirm()
        fun onCancel()
    }

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        private val tvTrader: TextView? by lazy { findViewById(R.id.tv_trader) }
        private val tvTradeContent: TextView? by lazy { findViewById(R.id.tv_trade_content) }
        private val tvWarningMessage: TextView? by lazy { findViewById(R.id.tv_warning_message) }
        private val btnCancel: ShapeTextView? by lazy { findViewById(R.id.btn_cancel) }
        private val btnConfirm: ShapeTextView? by lazy { findViewById(R.id.btn_confirm) }
        
        /**
         * Name and content stay empty until set; the warning has default text, so that line is
         * never blank unless it is overwritten.
         */
        private var traderName: String = ""
        private var tradeContent: String = ""
        private var warningMessage: String = "此操作不可撤销，请仔细确认"
        private var listener: OnTradePromptListener? = null

        init {
            // The lazy view lookups and the click registration later in this block depend on the
            // layout being set first.
            setContentView(R.layout.trade_prompt_dialog)
            setAnimStyle(AnimAction.ANIM_SCALE)
            // 设置中心显示
            setGravity(Gravity.CENTER)
            // 设置可以被取消
            setCancelable(true)
            // 设置点击事件
            setOnClickListener(btnCancel, btnConfirm)
        }

        fun setTraderName(name: String): Builder {
            this.traderName = name
            return this
        }

        fun setTradeContent(content: String): Builder {
            this.tradeContent = content
            return this
        }

        fun setWarningMessage(message: String): Builder {
            this.warningMessage = message
            return this
        }

        fun setOnTradePromptListener(listener: OnTradePromptListener?): Builder {
            this.listener = listener
            return this
        }

        override fun create(): BaseDialog {
            val dialog = super.create()
            // The next line keeps only the integer part when the content parses as a number. For
            // example, "12.7" becomes 12 by truncation and "abc" is shown unchanged. Empty content
            // shows the suffix alone.
            tvTrader?.text = traderName.maskSensitiveInfo()
            // 只显示整数
            tvTradeContent?.text = "${tradeContent.toDoubleOrNull()?.toInt() ?: tradeContent}桃子"
            tvWarningMessage?.text = warningMessage
            return dialog
        }

        @SingleClick
        override fun onClick(view: View) {
            // Views are matched by equality against the lazy fields. The listener runs after
            // dismiss(), when the dialog is already closing.
            when (view) {
                btnCancel -> {
                    dismiss()
                    listener?.onCancel()
                }
                btnConfirm -> {
                    dismiss()
                    listener?.onConfirm()
                }
            }
        }
    }
}
