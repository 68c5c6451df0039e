/*
 * Builds a centered, cancelable agreement dialog whose title, content and two button texts are set
 * through chained builder calls, then routes taps to an OnListener. The views are looked up lazily
 * from the agreement_dialog layout, which init installs before anything else touches them. Agree
 * and reject taps optionally dismiss the dialog and then notify the listener. The two bracketed
 * policy titles inside the content can be turned into clickable spans that call their own listener
 * methods. create refuses to build a dialog whose content text is empty.
 */
package com.quavobex.taole.ui.dialog

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.hjq.base.BaseDialog
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.ui.activity.user.AgreementActivity

/**
 * Only a namespace for Builder and OnListener; it holds no state of its own.
 */
class AgreementDialog {

    /**
     * Each setter writes straight into its view and returns the same Builder, so calls chain in
     * any order before create. The exception is the clickable spans, which are built from whatever
     * content text is present when setDefaultStyle runs.
     */
    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        /**
         * Resolved on first access, which comes after setContentView in init. A missing id leaves
         * the property null, and the setters that use it then do nothing.
         */
        private val titleView: ShapeTextView? by lazy { findViewById(R.id.tv_agreement_title) }
        private val contentView: ShapeTextView? by lazy { findViewById(R.id.tv_agreement_content) }
        private val rejectView: ShapeTextView? by lazy { findViewById(R.id.tv_agreement_reject) }
        private val agreeView: ShapeTextView? by lazy { findViewById(R.id.tv_agreement_agree) }

        // 监听器
        private var listener: OnListener? = null

        // 是否自动关闭
        private var autoDismiss = true

        init {
            // Must run first, since the lazy view lookups and the click registration below depend
            // on this layout being in place.
            setContentView(R.layout.agreement_dialog)
            setGravity(Gravity.CENTER)
            setCancelable(true)

            // Registering the content view means a tap on the body text also reaches onClick,
            // which forwards it to onAgreementTextClick.
            setOnClickListener(rejectView, agreeView, contentView)


        }

        /**
         * 设置标题（字符串资源）
         */
        fun setTitle(@StringRes id: Int): Builder {
            // Resource overloads resolve the string and delegate to the text overload, so both
            // paths share the same null-safe assignment.
            return setTitle(getString(id))
        }

        /**
         * 设置标题
         */
        fun setTitle(text: CharSequence?): Builder {
            titleView?.text = text
            return this
        }

        /**
         * 设置内容（字符串资源）
         */
        fun setContent(@StringRes id: Int): Builder {
            return setContent(getString(id))
        }

        /**
         * 设置内容
         */
        fun setContent(text: CharSequence?): Builder {
            contentView?.text = text
            return this
        }

        /**
         * 设置拒绝按钮文本（字符串资源）
         */
        fun setRejectText(@StringRes id: Int): Builder {
            return setRejectText(getString(id))
        }

        /**
         * 设置拒绝按钮文本
         */
        fun setRejectText(text: CharSequence?): Builder {
            rejectView?.text = text
            return this
        }

        /**
         * 设置同意按钮文本（字符串资源）
         */
        fun setAgreeText(@StringRes id: Int): Builder {
            return setAgreeText(getString(id))
        }

        /**
         * 设置同意按钮文本
         */
        fun setAgreeText(text: CharSequence?): Builder {
            agreeView?.text = text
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
        fun setAutoDismiss(autoDismiss: Boolean): Builder {
            this.autoDismiss = autoDismiss
            return this
        }

        /**
         * 预设好的弹窗样式
         */
        fun setDefaultStyle(): Builder {
            // These four calls must come before setupClickableAgreementText, which reads the
            // content just set to find where the policy titles sit.
            setTitle("请阅读并同意页面协议")
            setContent("使用手机一键登录代表您已同意《隐私政策》、《用户协议》及使用本机号码登录")
            setRejectText("拒绝")
            setAgreeText("同意")

            // 设置可点击的协议文本
            setupClickableAgreementText()

            return this
        }

        /**
         * 用手机号登录专用样式
         */
        fun setLoginAgreementStyle(): Builder {
            // Same texts as setDefaultStyle but with no clickable spans, so the content stays
            // plain text.
            setTitle("请阅读并同意页面协议")
            setContent("使用手机一键登录代表您已同意《隐私政策》、《用户协议》及使用本机号码登录")
            setRejectText("拒绝")
            setAgreeText("同意")

            return this
        }

        override fun create(): BaseDialog {
            // 如果内容为空，抛出异常
            if (contentView?.text.toString().isEmpty()) {
                throw IllegalArgumentException("Agreement content cannot be empty")
            }
            return super.create()
        }

        @SingleClick
        override fun onClick(view: View) {
            when (view.id) {
                R.id.tv_agreement_agree -> {
                    // With autoDismiss off, the dialog stays open unless the listener closes it.
                    if (autoDismiss) {
                        dismiss()
                    }
                    // Runs after the optional dismiss, passing getDialog() so the listener can act
                    // on the same dialog.
                    listener?.onAgree(getDialog())
                }
                R.id.tv_agreement_reject -> {
                    if (autoDismiss) {
                        dismiss()
                    }
                    listener?.onReject(getDialog())
                }
                R.id.tv_agreement_content -> {
                    // 处理协议文本点击事件
                    handleAgreementTextClick(view)
                }
            }
        }

        /**
         * 设置可点击的协议文本
         */
        private fun setupClickableAgreementText() {
            // Works on a plain String copy, so any spans already on the content are dropped and
            // rebuilt from the text alone.
            val agreementText = contentView?.text?.toString() ?: return
            val spannableString = SpannableString(agreementText)
            
            // 查找《隐私政策》的位置
            val privacyPolicyText = "《隐私政策》"
            // indexOf finds only the first occurrence. With the default content, 《 is at index 14
            // and the title is 6 characters long, giving the span 14 until 20. 《用户协议》 then follows
            // the 、 at 20 and spans 21 until 27.
            val privacyPolicyStart = agreementText.indexOf(privacyPolicyText)
            // The end is computed even when the start is -1, but it is only used inside the found
            // branch below.
            val privacyPolicyEnd = privacyPolicyStart + privacyPolicyText.length
            
            // 查找《用户协议》的位置
            val userAgreementText = "《用户协议》"
            val userAgreementStart = agreementText.indexOf(userAgreementText)
            val userAgreementEnd = userAgreementStart + userAgreementText.length
            
            // 设置隐私政策点击事件
            if (privacyPolicyStart != -1) {
                val privacyPolicySpan = object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        // Reaches the listener's override or its default, which opens
                        // AgreementActivity.
                        listener?.onPrivacyPolicyClick(getDialog())
                    }
                    
                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        // 设置可点击文字的样式
                        ds.color = ContextCompat.getColor(context, R.color.common_accent_color)
                        ds.isUnderlineText = true
                    }
                }
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted right at either boundary outside
                // the span.
                spannableString.setSpan(privacyPolicySpan, privacyPolicyStart, privacyPolicyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            
            // 设置用户协议点击事件
            if (userAgreementStart != -1) {
                val userAgreementSpan = object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        // Same pattern as the privacy span, calling onUserAgreementClick instead.
                        listener?.onUserAgreementClick(getDialog())
                    }
                    
                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        // 设置可点击文字的样式
                        ds.color = ContextCompat.getColor(context, R.color.common_accent_color)
                        ds.isUnderlineText = true
                    }
                }
                spannableString.setSpan(userAgreementSpan, userAgreementStart, userAgreementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            
            // 设置文本并启用点击
            contentView?.text = spannableString
            // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans,
            // so neither policy callback would fire.
            contentView?.movementMethod = LinkMovementMethod.getInstance()
        }

        /**
         * 处理协议文本的点击事件
         */
        private fun handleAgreementTextClick(view: View) {
            // 触发通用点击事件
            listener?.onAgreementTextClick(getDialog())
        }
    }

    /**
     * 事件监听器
     */
    interface OnListener {

        /**
         * 点击同意
         */
        fun onAgree(dialog: BaseDialog?)

        /**
         * 点击拒绝
         */
        fun onReject(dialog: BaseDialog?) {}

        /**
         * 已同意按钮状态变化
         */
        fun onCheckChanged(dialog: BaseDialog?, isChecked: Boolean) {}

        /**
         * 点击一键登录
         */
        fun onOneClickLogin(dialog: BaseDialog?) {}

        /**
         * 未勾选协议
         */
        fun onAgreementNotChecked(dialog: BaseDialog?) {}

        /**
         * 点击协议文本（隐私政策）
         */
        fun onPrivacyPolicyClick(dialog: BaseDialog?) {
            // 默认实现：跳转到隐私政策页面
            dialog?.context?.let { context ->
                AgreementActivity.start(context, "APP隐私政策")
            }
        }

        /**
         * 点击用户协议
         */
        fun onUserAgreementClick(dialog: BaseDialog?) {
            // 默认实现：跳转到用户协议页面
            dialog?.context?.let { context ->
                AgreementActivity.start(context, "APP用户协议")
            }
        }

        /**
         * 点击协议文本
         */
        fun onAgreementTextClick(dialog: BaseDialog?) {}
    }
}
