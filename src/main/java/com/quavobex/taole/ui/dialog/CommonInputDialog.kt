/*
 * Builds a centered withdrawal dialog that collects a phone number, a name and an amount, shows
 * the balance, the daily limit and the peach exchange rate, and passes the trimmed input to an
 * OnListener. Construction inflates the layout, prefills phone and name from values kept by
 * Constants, and renders the default limit of 500. Chainable setters then change the texts before
 * the dialog is shown. On confirm, the three fields are gathered into InputData and checked in
 * order; onConfirm runs only when all three are non-empty, and the dialog then closes unless
 * autoDismiss was turned off.
 */
package com.quavobex.taole.ui.dialog

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.hjq.base.BaseDialog
import com.hjq.toast.ToastUtils
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.common.Constants
import com.quavobex.taole.utils.TextFormatUtils

class CommonInputDialog {

    /**
     * 通用输入对话框构建器
     * 支持自定义标题、提示文本、确认按钮文本等
     */
    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        /**
         * Each view is looked up lazily on first access, so it resolves only after setContentView
         * in init has inflated the layout; a missing id leaves the property null, and the later
         * calls on it are skipped through safe calls.
         */
        private val ivClose: ImageView? by lazy { findViewById(R.id.iv_close) }
        private val titleView: TextView? by lazy { findViewById(R.id.tv_title) }
        /**
         * The phone input is bound to the et_amount id, and the amount input below is bound to
         * et_money; getPhoneText and getInputText read these ids.
         */
        private val phoneEditText: EditText? by lazy { findViewById(R.id.et_amount) }
        private val nameEditText: EditText? by lazy { findViewById(R.id.et_name) }
        private val amountEditText: EditText? by lazy { findViewById(R.id.et_money) }
        private val confirmView: TextView? by lazy { findViewById(R.id.btn_confirm) }
        private val currentBalanceView: TextView? by lazy { findViewById(R.id.tv_current_balance) }
        private val tvPeachRate: TextView? by lazy { findViewById(R.id.tv_peach_rate) }

        private var listener: OnListener? = null
        /**
         * When false, neither button closes the dialog, so the listener must dismiss it itself.
         */
        private var autoDismiss: Boolean = true

        companion object {
            private const val TAG = "CommonInputDialog"

            // SharedPreferences相关字段
            private const val PREF_NAME = "withdraw_info"
            private const val KEY_PHONE = "phone"
            private const val KEY_NAME = "name"
            private const val KEY_WITHDRAW_PHONE = "key_withdraw_phone"
            private const val KEY_WITHDRAW_NAME = "key_withdraw_name"
        }

        /**
         * setContentView must come first, because the tip and prefill steps below find their views
         * in the inflated layout.
         */
        init {
            setContentView(R.layout.dialog_amount_input)
            setGravity(Gravity.CENTER)
            setCancelable(true)

            // Sends clicks on the close icon and on the confirm button to onClick below.
            setOnClickListener(ivClose, confirmView)

            // 初始化提现限额显示
            setupExchangeAmountTips()

            // 加载已保存的提现信息并自动填充
            loadSavedWithdrawInfo()
        }

        /**
         * 设置提现限额提示文本，并将数字变为红色
         */
        private fun setupExchangeAmountTips(restrictionAmount: String = "500") {
            // Called again by setRestriction, which rebuilds the whole tip string and its span
            // rather than appending to the old text.
            findViewById<TextView>(R.id.tv_exchange_amount_tips)?.apply {
                val tipsText = "注：每日最多可提款${restrictionAmount}元。"
                val spannableString = SpannableString(tipsText)

                // 查找数字的位置并设置颜色
                val startIndex = tipsText.indexOf(restrictionAmount)
                if (startIndex != -1) {
                    val endIndex = startIndex + restrictionAmount.length
                    spannableString.setSpan(
                        ForegroundColorSpan(Color.parseColor("#FF5F4D")), // 红色
                        startIndex,
                        endIndex,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

                text = spannableString
                Log.d(TAG, "设置提现限额提示：$tipsText")
            }
        }

        /**
         * 更新桃子兑换比例显示
         */
        private fun updatePeachRateDisplay(exchangeRate: Double) {
            // The rate is rendered through TextFormatUtils.formatSmartNumber, and the result
            // replaces the previous text of the rate view.
            val rateText = "1个桃子=${TextFormatUtils.formatSmartNumber(exchangeRate)}元RMB"
            tvPeachRate?.text = rateText
            Log.d(TAG, "更新桃子兑换比例显示：$rateText")
        }

        /**
         * 加载已保存的提现信息并自动填充输入框
         */
        private fun loadSavedWithdrawInfo() {
            val savedPhone = Constants.getSavedWithdrawPhone()
            val savedName = Constants.getSavedWithdrawName()

            // 自动填充已保存的信息
            if (savedPhone.isNotEmpty()) {
                phoneEditText?.setText(savedPhone)
                Log.d(TAG, "自动填充已保存的手机号：$savedPhone")
            }

            if (savedName.isNotEmpty()) {
                nameEditText?.setText(savedName)
                Log.d(TAG, "自动填充已保存的姓名：$savedName")
            }
        }

        /**
         * 保存提现信息
         */
        fun saveWithdrawInfo(phone: String, name: String) {
            // Stores the given values through Constants, the same place loadSavedWithdrawInfo
            // reads from on the next construction; onClick does not call it, so callers decide
            // when to persist.
            Constants.saveWithdrawInfo(phone, name)
            Log.d(TAG, "保存提现信息 - 手机号：$phone，姓名：$name")
        }

        /**
         * 设置标题
         */
        fun setTitle(resId: Int): Builder {
            setTitle(getString(resId))
            return this
        }

        /**
         * Setters return the builder so calls can be chained; each one writes straight to its
         * view, so the last call wins.
         */
        fun setTitle(title: CharSequence?): Builder {
            titleView?.setText(title)
            return this
        }

        /**
         * 设置金额输入框提示文本
         */
        fun setHint(resId: Int): Builder {
            setHint(getString(resId))
            return this
        }

        fun setHint(hint: CharSequence?): Builder {
            amountEditText?.hint = hint
            return this
        }

        /**
         * 设置金额输入框默认文本
         */
        fun setText(text: CharSequence?): Builder {
            amountEditText?.setText(text)
            return this
        }

        /**
         * 设置确认按钮文本
         */
        fun setConfirmText(resId: Int): Builder {
            setConfirmText(getString(resId))
            return this
        }

        fun setConfirmText(text: CharSequence?): Builder {
            confirmView?.setText(text)
            return this
        }

        /**
         * 设置监听器
         */
        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }

        /**
         * 设置是否自动关闭
         */
        fun setAutoDismiss(dismiss: Boolean): Builder {
            this.autoDismiss = dismiss
            return this
        }

        /**
         * 设置当前可提现余额
         */
        fun setCurrentBalance(balance: String): Builder {
            currentBalanceView?.text = balance
            return this
        }

        /**
         * 设置金额限制文本
         */
        fun setRestriction(restriction: String): Builder {
            setupExchangeAmountTips(restriction)
            return this
        }

        /**
         * 设置金额限制数字
         */
        fun setRestriction(restriction: Int): Builder {
            setupExchangeAmountTips(restriction.toString())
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
         * 设置桃子兑换比例（字符串形式）
         */
        fun setPeachExchangeRate(exchangeRateStr: String): Builder {
            try {
                // Text that is not a number falls back to a rate of 1.0, so "abc" shows
                // "1个桃子=1元RMB" while "0.05" is formatted as given.
                val rate = exchangeRateStr.toDoubleOrNull() ?: 1.0
                updatePeachRateDisplay(rate)
            } catch (e: Exception) {
                Log.e(TAG, "设置桃子兑换比例失败：$exchangeRateStr", e)
                updatePeachRateDisplay(1.0) // 使用默认值
            }
            return this
        }

        /**
         * 获取输入的金额文本
         */
        fun getInputText(): String {
            // The text is trimmed and a missing view gives "", so input made only of spaces counts
            // as empty in the checks in onClick.
            return amountEditText?.text?.toString()?.trim() ?: ""
        }

        /**
         * 获取输入的手机号
         */
        fun getPhoneText(): String {
            return phoneEditText?.text?.toString()?.trim() ?: ""
        }

        /**
         * 获取输入的姓名
         */
        fun getNameText(): String {
            return nameEditText?.text?.toString()?.trim() ?: ""
        }

        /**
         * 获取完整的输入数据
         */
        fun getInputData(): InputData {
            return InputData(
                phone = getPhoneText(),
                name = getNameText(),
                amount = getInputText()
            )
        }

        @SingleClick
        override fun onClick(view: View) {
            when (view) {
                ivClose -> {
                    // onCancel fires before any dismissal, so the listener still receives the live
                    // dialog.
                    listener?.onCancel(dialog)
                    if (autoDismiss) {
                        dismiss()
                    }
                }
                confirmView -> {
                    val inputData = getInputData()

                    // 验证输入数据
                    if (TextUtils.isEmpty(inputData.phone)) {
                        ToastUtils.show("请输入手机号")
                        return
                    }

                    if (TextUtils.isEmpty(inputData.name)) {
                        ToastUtils.show("请输入姓名")
                        return
                    }

                    if (TextUtils.isEmpty(inputData.amount)) {
                        ToastUtils.show("请输入金额")
                        return
                    }

                    // 返回结果并关闭对话框
                    listener?.onConfirm(dialog, inputData)
                    if (autoDismiss) {
                        dismiss()
                    }
                }
            }
        }
    }

    /**
     * 输入数据数据类
     */
    data class InputData(
        val phone: String = "",
        val name: String = "",
        val amount: String = ""
    )

    /**
     * 监听器接口
     */
    interface OnListener {
        /**
         * 点击确认按钮
         */
        fun onConfirm(dialog: BaseDialog, inputData: InputData)

        /**
         * 点击取消按钮
         */
        fun onCancel(dialog: BaseDialog) {}
    }
}
