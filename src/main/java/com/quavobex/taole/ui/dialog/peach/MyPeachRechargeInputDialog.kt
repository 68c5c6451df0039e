/*
 * Builds a centered, cancelable dialog where the user types a recharge amount, and shows the
 * balance, the exchange rate and a daily-limit tip. Unlike a store-then-create builder, each
 * setter writes straight to its view when called. On confirm, the trimmed amount text is checked
 * for emptiness and wrapped in InputData for the listener. autoDismiss decides whether either
 * button closes the dialog. saveWithdrawInfo is separate from the click path and delegates storage
 * to Constants.
 */
package com.quavobex.taole.ui.dialog.peach

import android.content.Context
import android.text.SpannableString
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import com.hjq.base.BaseDialog
import com.hjq.toast.ToastUtils
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.common.Constants
import com.quavobex.taole.utils.TextFormatUtils

class MyPeachRechargeInputDialog {

    /**
     * Only onConfirm must be implemented; onCancel defaults to doing nothing.
     */
    interface OnListener {

        /** 点击确定后触发 */
        fun onConfirm(dialog: BaseDialog?, inputData: InputData)

        /** 点击取消后触发 */
        fun onCancel(dialog: BaseDialog?) {}
    }

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        companion object {
            private const val TAG = "CommonInputDialog"
            private const val PREF_NAME = "withdraw_info"
            private const val KEY_PHONE = "phone"
            private const val KEY_NAME = "name"
            private const val KEY_WITHDRAW_PHONE = "key_withdraw_phone"
            private const val KEY_WITHDRAW_NAME = "key_withdraw_name"
        }

        /** 界面控件 */
        private val ivClose: ImageView? by lazy { findViewById(R.id.iv_close) }
        private val titleView: TextView? by lazy { findViewById(R.id.tv_title) }
        private val amountEditText: EditText? by lazy { findViewById(R.id.et_money) }
        private val confirmView: TextView? by lazy { findViewById(R.id.btn_confirm) }
        private val tvPeachRate: TextView? by lazy { findViewById(R.id.tv_peach_rate) }
        private val currentBalanceView: TextView? by lazy { findViewById(R.id.tv_current_balance) }
        /** 监听器 */
        private var listener: OnListener? = null
        /** 自动关闭 */
        private var autoDismiss: Boolean = true

        /**
         * The tip is filled here with rate 1.0 and limit "500", so it has text even if
         * setRestriction is never called.
         */
        init {
            setContentView(R.layout.dialog_my_peach_recharge_input)
            setGravity(Gravity.CENTER)
            
            // 设置可以取消
            setCancelable(true)
            
            setOnClickListener(ivClose, confirmView)
            
            // 初始化时设置默认的充值限额提示
            setupExchangeAmountTips()
        }
        
        /**
         * 保存提现信息到本地
         */
        fun saveWithdrawInfo(phone: String, name: String) {
            // The Builder keeps no copy of these values; persistence is left to Constants.
            Constants.saveWithdrawInfo(phone, name)
            Log.d(TAG, "保存提现信息 - 手机号：$phone，姓名：$name")
        }

        /**
         * The tip view is looked up on each call instead of through a lazy field. The limit string
         * is inserted verbatim, while the rate goes through formatSmartNumber.
         */
        private fun setupExchangeAmountTips(exchangeRate: Double = 1.0, restrictionAmount: String = "500") {
            // 动态设置充值限额提示
            findViewById<TextView>(R.id.tv_exchange_amount_tips)?.apply {
                val arrText =
                    "注：1个桃子=${TextFormatUtils.formatSmartNumber(exchangeRate)}元RMB，每日最多可充值${restrictionAmount}元。"
                text = SpannableString(arrText)

                Log.d(TAG, "设置提现限额提示：$arrText")
            }
        }

        /**
         * This updates only the rate view. The rate inside the limit tip is set separately through
         * setRestriction.
         */
        private fun updatePeachRateDisplay(exchangeRate: Double) {
            // 显示桃子兑换比例
            val arrText =
                "1个桃子=${TextFormatUtils.formatSmartNumber(exchangeRate)}元RMB"
            tvPeachRate?.text = arrText
            Log.d(TAG, "更新桃子兑换比例显示：$arrText")
        }

        /**
         * 设置标题
         */
        fun setTitle(@StringRes id: Int): Builder {
            // The resource id is resolved to a string, then the CharSequence overload sets the
            // view.
            return setTitle(getString(id))
        }

        fun setTitle(text: CharSequence?): Builder {
            titleView?.text = text
            return this
        }


        /**
         * 设置提示
         */
        fun setHint(@StringRes id: Int): Builder {
            return setHint(getString(id))
        }

        fun setHint(text: CharSequence?): Builder {
            amountEditText?.hint = text
            return this
        }

        /**
         * This prefills the amount field. Because the text is trimmed on confirm, a
         * whitespace-only prefill counts as empty.
         */
        fun setText(text: CharSequence?): Builder {
            amountEditText?.setText(text)
            return this
        }

        /**
         * 设置确定
         */
        fun setConfirmText(@StringRes id: Int): Builder {
            return setConfirmText(getString(id))
        }

        fun setConfirmText(text: CharSequence?): Builder {
            confirmView?.text = text
            return this
        }

        /**
         * 设置监听
         */
        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }
        
        /**
         * 设置是否自动关闭对话框
         */
        fun setAutoDismiss(dismiss: Boolean): Builder {
            this.autoDismiss = dismiss
            return this
        }
        
        /**
         * 设置当前余额
         */
        fun setCurrentBalance(balance: String): Builder {
            currentBalanceView?.text = balance
            return this
        }
        
        /**
         * 设置充值限额信息
         */
        fun setRestriction(restriction: String): Builder {
            // This overload always writes rate 1.0 into the tip, replacing any rate an earlier
            // setRestriction(Double, Int) call put there. The call order therefore decides which
            // rate the tip shows.
            setupExchangeAmountTips(1.0, restriction)
            return this
        }

        /**
         * 设置充值限额信息
         */
        fun setRestriction(exchangeRate: Double, restriction: Int): Builder {
            // The Int limit becomes a string. For example, (0.5, 200) shows the formatted 0.5 rate
            // and the limit "200".
            setupExchangeAmountTips(exchangeRate, restriction.toString())
            return this
        }
        
        /**
         * 设置桃子兑换比例
         */
        fun setPeachExchangeRate(exchangeRate: Double): Builder {
            updatePeachRateDisplay(exchangeRate)
            return this
        }
        
        /**
         * 设置桃子兑换比例（String类型版本）
         */
        fun setPeachExchangeRate(exchangeRateStr: String): Builder {
            try {
                // Unparseable input falls back to 1.0. For example, "abc" gives 1.0 and "0.1"
                // gives 0.1.
                val rate = exchangeRateStr.toDoubleOrNull() ?: 1.0
                updatePeachRateDisplay(rate)
            } catch (e: Exception) {
                Log.e(TAG, "设置桃子兑换比例失败：$exchangeRateStr", e)
                updatePeachRateDisplay(1.0)
            }
            return this
        }



        /**
         * 获取输入的文本
         */
        fun getInputText(): String {
            // A missing view or missing text yields "", which the confirm check treats as empty.
            return amountEditText?.text?.toString()?.trim() ?: ""
        }

        /**
         * 获取输入的数据
         */
        fun getInputData(): InputData {
            val inputText = getInputText()
            // Only the amount is filled; phone and name keep their empty defaults.
            return InputData(amount = inputText)
        }

        @SingleClick
        override fun onClick(view: View) {
            // onCancel runs before dismiss(). With autoDismiss false the dialog stays open, and
            // closing it is left to the caller.
            if (view == ivClose) {
                // 点击取消
                listener?.onCancel(getDialog())
                if (autoDismiss) {
                    dismiss()
                }
            } else if (view == confirmView) {
                // 点击确定
                val inputData = getInputData()
                // Whitespace-only input is already trimmed to empty here. It triggers the toast
                // and skips the listener, and the dialog stays open whatever autoDismiss is.
                // Non-numeric text is not rejected here.
                if (TextUtils.isEmpty(inputData.amount)) {
                    ToastUtils.show("请输入需要充值的金额")
                    return
                }
                // The listener gets the live dialog before any automatic dismiss.
                listener?.onConfirm(getDialog(), inputData)
                if (autoDismiss) {
                    dismiss()
                }
            }
        }
    }
    
    /**
     * Every field defaults to an empty string, so a partly filled instance never holds null.
     */
    data class InputData(
        val phone: String = "",
        val name: String = "",
        val amount: String = ""
    )
}
