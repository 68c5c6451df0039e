/*
 * Collects a whole-number starting price in a bottom sheet and hands it to a caller-supplied
 * callback. The setters only store the current price, the minimum and the listener. create() then
 * wires the input and button and pre-fills the box, so those setters must be called before
 * create(). Each edit re-checks whether the text parses as a non-negative integer to enable the
 * button, while the maximum and minimum are enforced only on confirm, with toasts.
 */
package com.quavobex.taole.ui.dialog.backpack

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.toast.ToastUtils
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick

/**
 * 自定义竞拍规则弹窗：支持输入起拍价，确认后返回到发布页
 */
class StartingPriceDialog {

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        private val etPrice: EditText? by lazy {
            findViewById(R.id.et_price)
        }

        private val tvHint: TextView? by lazy {
            findViewById(R.id.tv_hint)
        }

        private val btnConfirm: TextView? by lazy {
            findViewById(R.id.btn_confirm)
        }

        // 当前价格，用于默认填充输入框（可选）
        private var currentPrice: Int = 0
        // 起拍价的硬门槛（必须大于等于此价格），大于 0 时生效
        private var minStartingPrice: Int = 0
        // 最高不能超过此价格
        private val maxPrice = 10000
        /**
         * Receives the accepted price just before the dialog dismisses; if it is left null,
         * confirming only dismisses.
         */
        private var onPriceConfirmListener: ((Int) -> Unit)? = null

        init {
            setContentView(R.layout.dialog_starting_price)
            setAnimStyle(AnimAction.ANIM_BOTTOM)
            setGravity(Gravity.BOTTOM)
            setCancelable(true)
        }

        /**
         * 设置当前价格（用于默认填充输入框）
         */
        fun setCurrentPrice(price: Int): Builder {
            currentPrice = price
            return this
        }

        /**
         * 设置起拍价最低硬门槛（弹窗将拒绝低于此金额的输入）
         */
        fun setMinStartingPrice(minPrice: Int): Builder {
            minStartingPrice = minPrice
            return this
        }

        /**
         * 设置确认回调
         */
        fun setOnPriceConfirmListener(listener: (Int) -> Unit): Builder {
            onPriceConfirmListener = listener
            return this
        }

        override fun create(): BaseDialog {
            // The parent create() runs first, then the views are configured and filled, so values
            // set through the setters after this call are not shown.
            val dialog = super.create()
            initView()
            initData()
            return dialog
        }

        private fun initView() {
            // 设置输入框
            etPrice?.apply {
                inputType = InputType.TYPE_CLASS_NUMBER
                // Five digits allow values up to 99999, above the 10000 cap, so a value like 12000
                // can be typed and enables the button, and is rejected only when confirming.
                filters = arrayOf(InputFilter.LengthFilter(5)) // 最多5位数字
                requestFocus()
                // 延迟显示键盘
                postDelayed({
                    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                }, 100)
            }

            // 输入框文本变化监听：更新确认按钮状态
            etPrice?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    updateConfirmButtonState()
                }
                override fun afterTextChanged(s: Editable?) {}
            })

            // 确认按钮点击
            btnConfirm?.setOnClickListener {
                confirmPrice()
            }
        }

        /**
         * 初始化数据（默认价格）
         */
        private fun initData() {
            // 若有当前价格，默认填充（用户可修改）
            if (currentPrice > 0) {
                // A current price of zero or less leaves the box empty; otherwise the number is
                // filled in and the cursor moved to its end, so 350 puts the cursor after the
                // third digit.
                etPrice?.setText(currentPrice.toString())
                etPrice?.setSelection(etPrice?.text?.length ?: 0)
            }
            updateHintText()
            // Needed for the empty case, where no text change fires the watcher, so the button
            // starts disabled at half opacity.
            updateConfirmButtonState()
        }

        /**
         * 更新确认按钮状态（输入为有效的非负整数则可点击，否则置灰）
         */
        private fun updateConfirmButtonState() {
            val priceText = etPrice?.text?.toString()?.trim() ?: ""
            val price = priceText.toIntOrNull()
            // Empty text or anything toIntOrNull rejects (letters, or digits too large for an Int)
            // gives null and disables the button; "0" counts as valid.
            val isValid = price != null && price >= 0

            btnConfirm?.isEnabled = isValid
            btnConfirm?.alpha = if (isValid) 1.0f else 0.5f
        }

        private fun updateHintText() {
        }

        /**
         * 确认价格（带单击处理）
         */
        @SingleClick
        private fun confirmPrice() {
            val priceText = etPrice?.text?.toString()?.trim() ?: ""
            val price = priceText.toIntOrNull()

            // Returns silently on the same condition that disables the button.
            if (price == null || price < 0) return

            // 校验：不能高于10000
            if (price > maxPrice) {
                ToastUtils.show("不能高于$maxPrice")
                return
            }

            // 校验：不能低于最小起拍价
            if (minStartingPrice > 0 && price < minStartingPrice) {
                ToastUtils.show("不能低于此起拍价")
                return
            }

            // 回调价格
            onPriceConfirmListener?.invoke(price)
            dismiss()
        }
    }
}
