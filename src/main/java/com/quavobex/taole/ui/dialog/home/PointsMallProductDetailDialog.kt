/*
 * Builds a centred confirmation dialog that asks whether to spend a given number of points on a
 * product, with the points figure and the product name shown in an accent colour. The confirm
 * image calls the listener's onSubmitOrder and then dismisses; the cancel image only dismisses.
 * Callers chain setMessageContent and setListener on the builder in either order, because the
 * click handler reads the listener only when clicked.
 */
package com.quavobex.taole.ui.dialog.home

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import com.hjq.base.BaseDialog
import com.quavobex.taole.R

class PointsMallProductDetailDialog {

    /**
     * The empty default body means an implementer may override nothing, and the confirm click then
     * just closes the dialog.
     */
    interface OnListener {
        fun onSubmitOrder() {}
    }

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {
        private var listener: OnListener? = null
        /**
         * Each view is looked up on first access, which happens in init after setContentView, so
         * these reads must stay after that call.
         */
        private val messageView: TextView? by lazy { findViewById(R.id.tv_content) }
        private val imgNo: ImageView? by lazy { findViewById(R.id.img_no) }
        private val imgYes: ImageView? by lazy { findViewById(R.id.img_yes) }

        init {
            setContentView(R.layout.points_mall_product_detail_dialog)
            setGravity(Gravity.CENTER)
            imgNo?.setOnClickListener { dismiss() }
            imgYes?.setOnClickListener { listener?.onSubmitOrder();dismiss() }
        }

        /**
         * Names longer than 20 characters keep their first 20 and gain "...", so a 25-character
         * name is shown as 23 characters.
         */
        fun setMessageContent(points: String, commodity: String): Builder {
            // 截取商品名称
            val truncatedProductName = if (commodity.length > 20) {
                commodity.substring(0, 20) + "..."
            } else {
                commodity
            }

            // 构建完整文字
            val fullText = "是否确认使用${points}积分兑换成${truncatedProductName}?"

            // 创建富文本
            val spannableString = android.text.SpannableString(fullText)

            // 设置积分数字颜色
            val pointsText = "${points}积分"
            // The sentence starts with a fixed six-character prefix, so this first match normally
            // begins at index 6 and covers the digits plus 积分.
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

            // 设置商品名称颜色
            val productNameStartIndex = fullText.indexOf(truncatedProductName)
            if (productNameStartIndex != -1) {
                val productNameEndIndex = productNameStartIndex + truncatedProductName.length
                spannableString.setSpan(
                    android.text.style.ForegroundColorSpan(android.graphics.Color.parseColor("#F35837")),
                    productNameStartIndex,
                    productNameEndIndex,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            messageView?.text = spannableString
            return this
        }

        fun setListener(listener: OnListener): Builder {
            this.listener = listener
            return this
        }
    }
}
