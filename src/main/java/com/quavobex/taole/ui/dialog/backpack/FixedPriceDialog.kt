/*
 * Shows a bottom-anchored, cancelable dialog where the user types a whole-number price and hands
 * it back through a callback. The caller sets an optional starting price and the listener.
 * create() then runs the base creation, wires the field and button in initView, and fills the
 * field in initData. That order matters because the text watcher must be registered before
 * initData writes any text. Every edit re-checks whether the confirm button is enabled, and
 * confirming validates again, enforces the upper limit, passes the price to the listener and
 * dismisses.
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

class FixedPriceDialog {

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {
        
        private val etPrice: EditText? by lazy { findViewById(R.id.et_price) }
        private val tvHint: TextView? by lazy { findViewById(R.id.tv_hint) }
        private val btnConfirm: TextView? by lazy { findViewById(R.id.btn_confirm) }
        
        /**
         * Starting value for the field; 0 or any negative value leaves the field empty.
         */
        private var currentPrice = 0
        /**
         * Checked only on confirm, not by the button state: with the 5-digit filter the user can
         * type 12000, the button is enabled, and confirming shows a toast instead.
         */
        private val maxPrice = 10000
        private var onPriceConfirmListener: ((Int) -> Unit)? = null

        init {
            setContentView(R.layout.dialog_fixed_price)
            // 设置动画
            setAnimStyle(AnimAction.ANIM_BOTTOM)
            // 设置位置
            setGravity(Gravity.BOTTOM)
            // 设置点击空白处是否可以关闭
            setCancelable(true)
        }

        private fun initView() {
            // 设置输入框属性
            etPrice?.let { editText ->
                // 设置输入类型为数字
                editText.inputType = InputType.TYPE_CLASS_NUMBER
                // 设置最大长度（5位数字）
                editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(5))
                // 自动获取焦点并弹出键盘
                editText.requestFocus()
                // 延迟弹出键盘
                editText.postDelayed({
                    // Runs 100 ms after the focus request; if the service cannot be cast to
                    // InputMethodManager, the keyboard request is skipped.
                    val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
                }, 100)
            }
            
            // 设置文本变化监听
            etPrice?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    updateConfirmButtonState()
                }
                
                override fun afterTextChanged(s: Editable?) {}
            })
            
            // 设置确定按钮点击事件
            btnConfirm?.setOnClickListener {
                confirmPrice()
            }
        }

        private fun initData() {
            // 初始化当前价格显示
            if (currentPrice > 0) {
                etPrice?.setText(currentPrice.toString())
                // Puts the cursor after the prefilled digits, e.g. at position 3 for a starting
                // price of 250.
                etPrice?.setSelection(etPrice?.text?.length ?: 0)
            }
            // Needed for the empty-field case, where setText is not called and the watcher never
            // fires, so the button starts disabled.
            updateConfirmButtonState()
        }
        
        /**
         * 设置当前价格
         */
        fun setCurrentPrice(price: Int): Builder {
            currentPrice = price
            return this
        }
        
        /**
         * 设置价格确认监听
         */
        fun setOnPriceConfirmListener(listener: (Int) -> Unit): Builder {
            onPriceConfirmListener = listener
            return this
        }
        
        /**
         * 更新确定按钮状态
         */
        private fun updateConfirmButtonState() {
            val priceText = etPrice?.text?.toString()?.trim()
            // Valid means a parseable integer above zero, so "0" and "000" keep the button
            // disabled while "007" enables it as 7.
            val isValid = !priceText.isNullOrEmpty() && priceText.toIntOrNull() != null && priceText.toInt() > 0
            
            btnConfirm?.isEnabled = isValid
            btnConfirm?.alpha = if (isValid) 1.0f else 0.5f
        }
        
        /**
         * 确认价格
         */
        @SingleClick
        private fun confirmPrice() {
            val priceText = etPrice?.text?.toString()?.trim()
            if (priceText.isNullOrEmpty()) return
            
            val price = priceText.toIntOrNull()
            if (price == null || price <= 0) return
            
            if (price > maxPrice) {
                ToastUtils.show("不能高于$maxPrice")
                return
            }
            
            // 回调价格给调用者
            onPriceConfirmListener?.invoke(price)
            
            // 关闭对话框
            dismiss()
        }

        override fun create(): BaseDialog {
            val dialog = super.create()
            initView()
            initData()
            return dialog
        }
    }
}
