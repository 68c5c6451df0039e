/*
 * Builds a centred confirmation dialog for exchanging a product in a chosen quantity, where the
 * message shows the product name and the running total of points. setMessageContent fills the
 * shared state (shortened name, points per item, limit) and starts the quantity at that limit. The
 * plus and minus buttons and typing in the quantity field all change currentQuantity, and each
 * change refreshes the button looks and the message. Confirming passes the quantity and its total
 * to the listener, then dismisses.
 */
package com.quavobex.taole.ui.dialog.home

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.hjq.base.BaseDialog
import com.hjq.shape.view.ShapeTextView
import com.hjq.toast.ToastUtils
import com.quavobex.taole.R

class PointsMallProductDetailPointsDialog {

    interface OnListener {
        fun onSubmitOrder(quantity: Int, totalPoints: Int) {}
    }

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context){
        private var listener: OnListener? = null
        private val messageView: TextView? by lazy { findViewById(R.id.tv_content) }
        private val imgNo: ImageView? by lazy { findViewById(R.id.img_no) }
        private val imgYes: ImageView? by lazy { findViewById(R.id.img_yes) }
        private val btnQuantityIncrease: ShapeTextView? by lazy { findViewById(R.id.btn_quantity_increase) }
        private val btnQuantityDecrease: ShapeTextView? by lazy { findViewById(R.id.btn_quantity_decrease) }
        private val etQuantity: EditText? by lazy { findViewById(R.id.et_quantity) }
        
        /**
         * These are the values before setMessageContent runs: with a limit of 1 the plus button
         * only shows the limit toast, and a price of 0 makes every total 0.
         */
        private var currentQuantity = 1
        private var maxQuantity = 1
        private var commodityName = ""
        private var singlePointsValue = 0

        init {
            setContentView(R.layout.points_mall_product_detail_points_dialog)
            setGravity(Gravity.CENTER)
            
            imgNo?.setOnClickListener { dismiss() }
            imgYes?.setOnClickListener {
                // The total is computed at click time, e.g. quantity 3 at 50 points each sends (3,
                // 150).
                listener?.onSubmitOrder(currentQuantity, currentQuantity * singlePointsValue)
                dismiss()
            }
            
            // 数量增加按钮
            btnQuantityIncrease?.setOnClickListener {
                // Below the limit the count rises by one; updateQuantityDisplay rewrites the
                // field, which also runs the text watcher on the new value before the message is
                // rebuilt here.
                if (currentQuantity < maxQuantity) {
                    currentQuantity++
                    updateQuantityDisplay()
                    updateMessageContent()
                } else {
                    // 当前兑换数量已达最大限度
                    ToastUtils.show("当前兑换数量已达最大限度")
                }
            }
            
            // 数量减少按钮
            btnQuantityDecrease?.setOnClickListener {
                // The count never drops below 1; at 1 the click changes nothing, and
                // updateButtonStates has already disabled this button there.
                if (currentQuantity > 1) {
                    currentQuantity--
                    updateQuantityDisplay()
                    updateMessageContent()
                }
            }
            
            // 设置数量输入监听器
            setupQuantityInputListener()
        }

        /**
         * Example: singlePoints "50" and productNum 3 give a quantity of 3 and a message total of
         * 150. A non-numeric price falls back to 0. With productNum 0 the "0" written to the field
         * reaches the watcher, which shows its toast and sets the quantity to 1.
         */
        fun setMessageContent(commodity: String, singlePoints: String, productNum: Int): Builder {
            // 截取商品名称
            commodityName = if (commodity.length > 20) {
                commodity.substring(0, 20) + "..."
            } else {
                commodity
            }
            
            // 保存单件积分数值
            singlePointsValue = singlePoints.toIntOrNull() ?: 0
            
            // 设置最大数量限制
            maxQuantity = productNum
            
            // 初始化数量显示
            currentQuantity = productNum // 默认设置为最大可兑换数量
            updateQuantityDisplay()
            
            // 更新消息内容
            updateMessageContent()
            return this
        }
        
        private fun setupQuantityInputListener() {
            // 防止递归调用的标志
            var isUpdatingProgrammatically = false
            
            etQuantity?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                
                override fun afterTextChanged(s: Editable?) {
                    // 防止递归调用
                    if (isUpdatingProgrammatically) return
                    
                    // An empty field, such as after deleting every digit, changes nothing, so
                    // currentQuantity and the message keep the last valid value.
                    val input = s?.toString() ?: ""
                    
                    if (input.isNotEmpty()) {
                        // One leading zero is dropped per pass, e.g. "007" becomes "07". The flag
                        // suppresses the callback for that setText, so the shortened text is passed
                        // through this method again explicitly, and "007" ends as "7".
                        if (input.startsWith("0") && input.length > 1) {
                            // 去掉开头的0
                            isUpdatingProgrammatically = true
                            val numberWithoutLeadingZeros = input.substring(1)
                            etQuantity?.setText(numberWithoutLeadingZeros)
                            etQuantity?.setSelection(numberWithoutLeadingZeros.length)
                            isUpdatingProgrammatically = false
                            afterTextChanged(etQuantity?.text)
                            return
                        }
                        
                        // toInt throws for non-digit text and for numbers beyond Int range; the
                        // catch only logs, leaving the quantity as it was.
                        try {
                            val newQuantity = input.toInt()
                            
                            // Branches are tried in order: 0 is raised to 1, anything above the
                            // limit is lowered to it, and values from 1 to the limit are taken as
                            // typed. For example, with a limit of 5, typing 8 shows the toast,
                            // rewrites the field to 5 with the cursor at the end and sets the
                            // quantity to 5. A negative number matches no branch.
                            when {
                                newQuantity == 0 -> {
                                    // 自动设置为最小值1
                                    Log.d("PointsDialog", "输入数量为0，设置为最小值1")
                                    ToastUtils.show("数量不能小于1")
                                    isUpdatingProgrammatically = true
                                    etQuantity?.setText("1")
                                    etQuantity?.setSelection(1)
                                    isUpdatingProgrammatically = false
                                    currentQuantity = 1
                                    // The field already holds the new text, so only the buttons
                                    // and message are refreshed instead of calling
                                    // updateQuantityDisplay.
                                    updateButtonStates()
                                    updateMessageContent()
                                }
                                newQuantity > maxQuantity -> {
                                    // 自动设置为最大值
                                    Log.d("PointsDialog", "输入数量${newQuantity}超过最大值${maxQuantity}，设置为最大值")
                                    ToastUtils.show("数量不能超过${maxQuantity}")
                                    isUpdatingProgrammatically = true
                                    etQuantity?.setText(maxQuantity.toString())
                                    etQuantity?.setSelection(maxQuantity.toString().length)
                                    isUpdatingProgrammatically = false
                                    currentQuantity = maxQuantity
                                    updateButtonStates()
                                    updateMessageContent()
                                }
                                newQuantity >= 1 -> {
                                    currentQuantity = newQuantity
                                    updateButtonStates()
                                    updateMessageContent()
                                    Log.d("PointsDialog", "数量输入更新: 新数量: $newQuantity")
                                }
                            }
                        } catch (e: NumberFormatException) {
                            Log.d("PointsDialog", "输入中包含非数字字符: $input")
                        }
                    }
                }
            })
        }
        
        /**
         * Writing the field here triggers the text watcher, which parses the same number back and
         * refreshes the buttons and message as well.
         */
        private fun updateQuantityDisplay() {
            etQuantity?.setText(currentQuantity.toString())
            updateButtonStates()
        }
        
        /**
         * The plus button stays enabled even at the limit so its click can show the limit toast;
         * only its alpha drops to 0.5 there. The minus button is disabled and dimmed at 1.
         */
        private fun updateButtonStates() {
            // 减少按钮：当数量大于1时可用
            btnQuantityDecrease?.isEnabled = currentQuantity > 1
            
            // 增加按钮：始终可用，但会控制颜色和提示
            btnQuantityIncrease?.isEnabled = true
            
            // 控制按钮透明度以提供视觉反馈
            btnQuantityDecrease?.alpha = if (currentQuantity > 1) 1.0f else 0.5f
            btnQuantityIncrease?.alpha = if (currentQuantity >= maxQuantity) 0.5f else 1.0f
        }
        
        /**
         * Example: commodityName "Tea", quantity 3 and 50 points each give "是否确认使用Tea兑换成150积分?",
         * with "Tea" and "150积分" coloured.
         */
        private fun updateMessageContent() {
            // 计算总积分
            val totalPoints = currentQuantity * singlePointsValue
            
            // 构建完整文字
            val fullText = "是否确认使用${commodityName}兑换成${totalPoints}积分?"
            
            // 创建富文本
            val spannableString = android.text.SpannableString(fullText)
            
            // 设置商品名称颜色
            val productNameColor = android.graphics.Color.parseColor("#F35837")
            // The name sits right after the six-character prefix, so its first match normally
            // starts at index 6.
            val productNameStartIndex = fullText.indexOf(commodityName)
            if (productNameStartIndex != -1) {
                val productNameEndIndex = productNameStartIndex + commodityName.length
                spannableString.setSpan(
                    android.text.style.ForegroundColorSpan(productNameColor),
                    productNameStartIndex,
                    productNameEndIndex,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            
            // 设置总积分（带积分二字）颜色
            val pointsText = "${totalPoints}积分"
            val pointsStartIndex = fullText.indexOf(pointsText)
            if (pointsStartIndex != -1) {
                val pointsEndIndex = pointsStartIndex + pointsText.length
                spannableString.setSpan(
                    android.text.style.ForegroundColorSpan(android.graphics.Color.parseColor("#F35837")),
                    pointsStartIndex,
                    pointsEndIndex,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            
            messageView?.text = spannableString
        }

        /**
         * The confirm click reads listener only when pressed, so this can be set before or after
         * setMessageContent.
         */
        fun setListener(listener: OnListener): Builder{
            this.listener = listener
            return this
        }
    }

}
