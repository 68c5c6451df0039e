/*
 * Builds a centered confirmation dialog with a title, a message and cancel/confirm buttons, all
 * from one layout. The caller chains setters or one of the preset style methods on Builder, and
 * each call writes straight into the lazily found views. create() rejects an empty message. Clicks
 * on the two buttons are routed through onClick, which dismisses the dialog when autoDismiss is
 * true and then reports the choice to the OnListener.
 */
package com.quavobex.taole.ui.dialog

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.hjq.base.BaseDialog
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick

/**
 * 通用确认对话框
 */
class CommonConfirmDialog {

    /**
     * Callback for the two buttons. onCancel has an empty default body, so implementers only have
     * to supply onConfirm. Both receive the dialog that getDialog() returns at click time.
     */
    interface OnListener {
        fun onCancel(dialog: BaseDialog?) {}
        fun onConfirm(dialog: BaseDialog?)
    }

    /**
     * Every setter and preset returns this, so calls chain. Later calls overwrite earlier text, so
     * setDefaultStyle().setMessage(...) keeps the preset title and buttons and adds a message.
     */
    class Builder(context: Context) :
        BaseDialog.Builder<Builder>(context) {

        // 控件
        private val titleView: ShapeTextView? by lazy { findViewById(R.id.tv_delete_title) }
        /**
         * Each lazy view caches its first lookup result, including null. It must therefore not be
         * read before setContentView in init has run.
         */
        private val messageView: TextView? by lazy { findViewById(R.id.tv_delete_message) }
        /**
         * The cancel and confirm lookups are forced inside init by setOnClickListener, right after
         * the layout is set.
         */
        private val cancelView: ShapeTextView? by lazy { findViewById(R.id.tv_delete_cancel) }
        private val confirmView: ShapeTextView? by lazy { findViewById(R.id.tv_delete_confirm) }

        // 监听
        private var listener: OnListener? = null

        // 自动关闭

        private var autoDismiss = true

        /**
         * Layout, gravity and click wiring happen once, when the Builder is constructed. Setters
         * therefore always find the views already resolved.
         */
        init {

            // This has to come before any of the lazy view properties is first read, so the
            // lookups search this layout.
            setContentView(R.layout.delete_address_dialog)
            setGravity(Gravity.CENTER)

            // The dialog can be closed without pressing a button, and then neither listener
            // callback is made.
            setCancelable(true)

            // 设置点击事件
            setOnClickListener(cancelView, confirmView)
        }

        /**
         * Resolves the resource through getString and delegates to the CharSequence overload. The
         * other Int overloads work the same way.
         */
        fun setTitle(id: Int): Builder {
            return setTitle(getString(id))
        }

        /**
         * If the title view was not found, the text is silently dropped, but the builder is still
         * returned.
         */
        fun setTitle(text: CharSequence?): Builder {
            if (titleView != null) {
                titleView!!.text = text
            }
            return this
        }

        fun setMessage(id: Int): Builder {
            return setMessage(getString(id))
        }

        fun setMessage(text: CharSequence?): Builder {
            messageView?.text = text
            return this
        }


        fun setCancelText(id: Int): Builder {
            return setCancelText(getString(id))
        }

        fun setCancelText(text: CharSequence?): Builder {
            cancelView?.text = text
            return this
        }


        fun setConfirmText(id: Int): Builder {
            return setConfirmText(getString(id))
        }

        fun setConfirmText(text: CharSequence?): Builder {
            confirmView?.text = text
            return this
        }


        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }

        /**
         * With false, button clicks only notify the listener, and the listener becomes responsible
         * for closing the dialog.
         */
        fun setAutoDismiss(autoDismiss: Boolean): Builder {
            this.autoDismiss = autoDismiss
            return this
        }

        // MARK: - 预设样式配置
        fun setDefaultStyle(): Builder {
            // This preset sets no message, so setMessage must still be called before create(), or
            // create() throws.
            setTitle("温馨提示")
            setCancelText("取消")
            setConfirmText("确定")
            return this
        }

        fun setMallOrderRulesStyle(): Builder {
            setTitle("温馨提示")
            setMessage("您是否了解并同意以上的发货须知？")
            setCancelText("取消")
            setConfirmText("我已了解")
            return this
        }

        /**
         * 一口价购买确认 表示一口价将直接成交
         * */
        fun setMarketFixedPriceStyle(): Builder {
            setTitle("温馨提示")
            val fullText = "一口价确认购买后直接成交，交易成功后会放置您的背包中，需自行提货。"
            val span = SpannableString(fullText)
            val target = "直接成交"
            // indexOf finds "直接成交" at index 8, so the span covers 8 until 12, and only those four
            // characters are colored.
            val startIndex = fullText.indexOf(target)
            // The span is applied only when the target is found. If the two strings drift apart,
            // the message is shown uncolored instead of failing.
            if (startIndex != -1) {
                val endIndex = startIndex + target.length
                span.setSpan(
                    ForegroundColorSpan(Color.parseColor("#F35837")),
                    startIndex,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            // This assigns the view directly instead of calling setMessage, which has the same
            // effect of replacing any earlier message.
            messageView?.text = span
            setCancelText("取消")
            setConfirmText("一口价购买")
            return this
        }

        /**
         * 设置一口价 表示出价达到一口价将自动完成交易
         * */
        fun setFixedPriceStyle(): Builder {
            setTitle("温馨提示")
            // 设置文本内容，并高亮显示部分文字
            val fullText = "设置一口价后，买家出价达到此价格，赏品将自动完成交易!此价格是所有赏品总价!"
            val redText = "赏品将自动完成交易!此价格是所有赏品总价!"

            val span = SpannableString(fullText)
            // The highlighted part starts at index 17 and is 21 characters long, so endIndex is
            // 38, the full text length, and the color runs to the end.
            val startIndex = fullText.indexOf(redText)
            if (startIndex != -1) {
                val endIndex = startIndex + redText.length
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the range from
                // taking on the color.
                span.setSpan(
                    ForegroundColorSpan(Color.parseColor("#F35837")), // 红色
                    startIndex,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            messageView?.text = span // 使用 messageView 显示内容

            setCancelText("取消")
            setConfirmText("我已了解")
            return this
        }


        fun setRevokeProductStyle(): Builder {
            setTitle("温馨提示")
            setMessage("是否确认撤回赏品吗？")
            setCancelText("取消")
            setConfirmText("确认")
            return this
        }

        fun setRejectPriceStyle(): Builder {
            setTitle("温馨提示")
            setMessage("确定要拒绝此交易出价吗？")
            setCancelText("取消")
            setConfirmText("确认")
            return this
        }


        fun setSubmitDelProductStyle(): Builder {
            setTitle("温馨提示")
            setMessage("你确定要删除该商品吗？")
            setCancelText("取消")
            setConfirmText("确认")
            return this
        }

        /**
         * 请阅读并同意
         */
        fun setPackageMailStyle(): Builder {
            setTitle("请阅读并同意")
            setMessage("我已了解并同意发货须知。")
            setCancelText("取消")
            setConfirmText("确认")
            return this
        }


        /**
         * 解除绑定样式
         */
        fun setAccountUnbindStyle(): Builder {
            setTitle("温馨提示")
            setMessage("确认解除绑定吗？")
            setCancelText("取消")
            setConfirmText("确认")
            return this
        }

        fun setAccountCancelStyle(): Builder {
            setTitle("温馨提示")
            setMessage("确认注销账号吗？")
            setCancelText("取消")
            setConfirmText("确认")
            return this
        }

        // 订单-取消
        fun setCancelOrderStyle(): Builder {
            setTitle("温馨提示")
            setMessage("确认要撤回订单吗？")
            setCancelText("取消")
            setConfirmText("确认")
            return this
        }

        // 订单-确认收货
        fun setConfirmOrderStyle(): Builder {
            setTitle("温馨提示")
            setMessage("是否确认收货？")
            setCancelText("取消")
            setConfirmText("确认")
            return this
        }

        // 订单-删除
        fun setDelOrderStyle(): Builder {
            setTitle("温馨提示")
            setMessage("是否删除订单？")
            setCancelText("取消")
            setConfirmText("确认")
            return this
        }

        fun setDeleteAdsStyle(): Builder {
            setTitle("温馨提示")
            setMessage("确认删除地址吗？")
            setCancelText("取消")
            setConfirmText("删除")
            return this
        }

        /**
         * 盲盒规则样式
         */
        fun setBoxRulesStyle(): Builder {
            setTitle("温馨提示")
            setMessage("您是否已了解并同意使用协议、 抽赏规则、发货协议")
            setCancelText("取消")
            setConfirmText("我已了解")
            return this
        }

        /**
         * 删除确认样式
         */
        fun setDeleteStyle(itemName: String = "此项" ): Builder {
            setTitle("删除确认")
            setMessage("确认删除${itemName}吗？删除后无法恢复。")
            setCancelText("取消")
            setConfirmText("删除")
            return this
        }

        /**
         * 退出确认样式
         */
        fun setExitStyle(): Builder {
            setTitle("退出确认")
            setMessage("确认退出吗？未保存的内容将丢失。")
            setCancelText("取消")
            setConfirmText("退出")
            return this
        }

        /**
         * 清空确认样式
         */
        fun setClearStyle(itemName: String = "所有数据"): Builder {
            setTitle("清空确认")
            setMessage("确认清空${itemName}吗？清空后无法恢复。")
            setCancelText("取消")
            setConfirmText("清空")
            return this
        }

        /**
         * 保存确认样式
         */
        fun setSaveStyle(): Builder {
            setTitle("保存确认")
            setMessage("确认保存当前内容吗？")
            setCancelText("取消")
            setConfirmText("保存")
            return this
        }

        fun setLoginStyle(): Builder {
            setTitle("温馨提示")
            setMessage("是否去登录？")
            setCancelText("取消")
            setConfirmText("确认")
            return this
        }

        /**
         * require throws IllegalArgumentException with the given text when the message view holds
         * an empty string. Every preset except setDefaultStyle sets a message, so that one needs
         * an explicit setMessage.
         */
        override fun create(): BaseDialog {
            // 如果没有设置内容就抛出异常
            require(messageView?.text.toString().isNotEmpty()) { "Dialog message cannot be empty" }
            return super.create()
        }

        @SingleClick
        override fun onClick(view: View) {
            // Only the two button ids are handled. Clicks from any other view are ignored.
            val id = view.id

            if (id == R.id.tv_delete_confirm) {
                // The dialog is dismissed before the listener runs, so the callback sees an
                // already dismissed dialog when autoDismiss is true.
                if (autoDismiss) {
                    dismiss()
                }
                // With no listener set, a click only dismisses the dialog, or does nothing at all
                // when autoDismiss is false.
                if (listener != null) {
                    listener!!.onConfirm(getDialog())
                }
            } else if (id == R.id.tv_delete_cancel) {
                // The cancel path mirrors the confirm path: dismiss first, then onCancel.
                // Listeners that keep the default onCancel therefore see no effect beyond the
                // dismissal.
                if (autoDismiss) {
                    dismiss()
                }
                if (listener != null) {
                    listener!!.onCancel(getDialog())
                }
            }
        }
    }

}
