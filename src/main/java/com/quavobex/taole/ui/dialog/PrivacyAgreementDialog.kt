/*
 * Builds a non-cancelable, centered agreement dialog whose checkbox, agree and disagree buttons
 * and two clickable links report through a single OnAgreementClickListener. Construction sets the
 * layout, wires the clicks, builds the styled agreement line and starts a request for an article's
 * HTML, which is parsed into tvContent when it arrives. Agree closes the dialog only when the box
 * is checked; otherwise it calls onNeedCheckAgreement and the dialog stays open. Disagree notifies
 * without dismissing.
 */
package com.quavobex.taole.ui.dialog

import android.content.Context
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.model.HttpData

/**
 * @desc: 隐私协议对话框
 *
 * 主要功能：
 * 1. 引导用户查看用户服务协议和隐私政策
 * 2. 提供同意/不同意选择按钮
 * 3. 协议文本点击时回调监听器
 */
class PrivacyAgreementDialog {

    /**
     * 隐私协议对话框构建器
     * @param context 上下文对象
     */
    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        // 协议点击回调接口
        private var onAgreementClickListener: OnAgreementClickListener? = null

        // UI组件
        val tvContent: TextView? by lazy { findViewById(R.id.tv_content) } // 对话框内容
        /**
         * Every view here is nullable and every use is a safe call, so a missing id skips that
         * view's wiring instead of throwing.
         */
        private val cbAgreement: CheckBox? by lazy { findViewById(R.id.cb_agreement) } // 同意协议复选框
        private val tvAgreementText: TextView? by lazy { findViewById(R.id.tv_agreement_text) } // 协议文本
        private val btnAgree: ShapeTextView? by lazy { findViewById(R.id.btn_agree) } // 同意按钮
        private val btnDisagree: ShapeTextView? by lazy { findViewById(R.id.btn_disagree) } // 不同意按钮

        /**
         * setContentView comes before the setup calls, so the lazy view lookups first run against
         * the inflated layout. The article request starts here, as soon as a Builder is created,
         * not when show() is called.
         */
        init {
            // 设置布局文件
            setContentView(R.layout.privacy_agreement_dialog)
            // 使用缩放动画
            setAnimStyle(AnimAction.ANIM_SCALE)
            // 居中显示
            setGravity(Gravity.CENTER)
            // 不允许取消（点击外部或返回键）
            setCancelable(false)

            // 初始化UI组件和事件
            setupClickListeners()
            // The spans read onAgreementClickListener when clicked rather than capturing it here,
            // so a listener set later still receives link clicks.
            setupAgreementText()

            // 加载温馨提示文章内容
            loadArticle("温馨提示")
        }

        /**
         * 设置点击事件监听器
         */
        private fun setupClickListeners() {
            // 协议复选框点击监听
            cbAgreement?.setOnClickListener {
                updateAgreeButtonState()
                Log.d("PrivacyAgreementDialog", "勾选状态: ${cbAgreement?.isChecked}")
            }

            // 同意按钮点击事件
            btnAgree?.setOnClickListener {
                // The checkbox is checked at click time, so the agree button stays enabled and an
                // unchecked box is routed to onNeedCheckAgreement.
                if (cbAgreement?.isChecked == true) {
                    // 用户勾选了协议，可以同意
                    onAgreementClickListener?.onAgree()
                    // onAgree runs before dismiss, so the listener is called while the dialog is
                    // still showing.
                    dismiss() // 关闭对话框
                    Log.d("PrivacyAgreementDialog", "用户同意协议")
                } else {
                    // 用户没有勾选协议，交由回调处理提示
                    onAgreementClickListener?.onNeedCheckAgreement()
                }
            }

            // 不同意按钮点击事件
            btnDisagree?.setOnClickListener {
                // There is no dismiss here, and setCancelable(false) blocks back and outside taps,
                // so the dialog stays until something calls dismiss.
                onAgreementClickListener?.onDisagree()
                Log.d("PrivacyAgreementDialog", "用户不同意协议")
            }
        }

        /**
         * 设置协议文本（可点击的富文本）
         */
        private fun setupAgreementText() {
            val fullText = "我已阅读并同意 《用户服务协议》 和 《隐私政策》"
            val spannableString = SpannableString(fullText)

            // 找到并设置"用户服务协议"为可点击样式
            val userAgreementStart = fullText.indexOf("《用户服务协议》")
            // The end index is exclusive and the range includes the book-title brackets: the
            // 8-character bracketed title yields end = start + 8, so the brackets are clickable
            // too.
            val userAgreementEnd = userAgreementStart + "《用户服务协议》".length
            spannableString.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        onAgreementClickListener?.onUserAgreementClick()
                        Log.d("PrivacyAgreementDialog", "点击用户服务协议")
                    }
                },
                userAgreementStart,
                userAgreementEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // 找到并设置"隐私政策"为可点击样式
            val privacyPolicyStart = fullText.indexOf("《隐私政策》")
            // Same pattern as above: the bracketed title is 6 characters, so end = start + 6.
            val privacyPolicyEnd = privacyPolicyStart + "《隐私政策》".length
            spannableString.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        onAgreementClickListener?.onPrivacyPolicyClick()
                        Log.d("PrivacyAgreementDialog", "点击隐私政策")
                    }
                },
                privacyPolicyStart,
                privacyPolicyEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // 设置链接颜色
            val linkColor = ContextCompat.getColor(context, R.color.common_color_FFAA00)
            // The color spans reuse exactly the clickable ranges, so the colored text and the
            // tappable text match.
            spannableString.setSpan(
                ForegroundColorSpan(linkColor),
                userAgreementStart,
                userAgreementEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(
                ForegroundColorSpan(linkColor),
                privacyPolicyStart,
                privacyPolicyEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // 设置文本并启用链接点击
            tvAgreementText?.text = spannableString
            // ClickableSpan.onClick only fires when the TextView has LinkMovementMethod; without
            // this line the links would show but ignore taps.
            tvAgreementText?.movementMethod = LinkMovementMethod.getInstance()
        }

        /**
         * 设置协议点击回调
         * @param listener 协议点击监听器
         * @return 当前构建器（支持链式调用）
         */
        fun setOnAgreementClickListener(listener: OnAgreementClickListener): Builder {
            // The field is read at click time, so clicks before this call do nothing, and calling
            // it again replaces the previous listener.
            onAgreementClickListener = listener
            return this
        }

        /**
         * 更新同意按钮状态并显示对话框
         * 重写show方法，确保在显示前更新按钮状态
         */
        override fun show() {
            updateAgreeButtonState()
            super.show()
        }

        /**
         * 更新同意按钮状态
         * 当前不根据勾选状态改变按钮，点击时再检查勾选状态
         */
        private fun updateAgreeButtonState() {
        }

        /**
         * 加载文章内容并显示到对话框
         * @param articleId 文章名称
         */
        private fun loadArticle(articleId: String) {
            // 获取 LifecycleOwner（如果 context 是 Activity 或 Fragment）
            val lifecycleOwner = if (context is LifecycleOwner) {
                // For a non-lifecycle context, null is passed to EasyHttp.post.
                context as LifecycleOwner
            } else {
                null
            }

            EasyHttp.post(lifecycleOwner)
                .api(ShowArticleStrApi().setName(articleId))
                .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                    override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                        // The response data is indexed by the same name the request was sent with,
                        // so loadArticle("温馨提示") reads articleData["温馨提示"].
                        result?.data?.let { articleData ->
                            val htmlContent = articleData[articleId]
                            if (htmlContent.isNullOrEmpty()) {
                                // Because let is inline, this return exits onSucceed, leaving
                                // tvContent with its layout text.
                                return
                            }
                            // The two-argument fromHtml exists from API 24, so older devices use
                            // the deprecated one-argument form.
                            val spanned = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                Html.fromHtml(htmlContent, Html.FROM_HTML_MODE_LEGACY)
                            } else {
                                @Suppress("DEPRECATION")
                                Html.fromHtml(htmlContent)
                            }
                            tvContent?.text = spanned
                        }
                    }

                    // Failures are only logged, and the content view keeps whatever text the
                    // layout gave it.
                    override fun onFail(e: Exception) {
                        Log.e("OrderCheckoutActivity", "发货须知内容加载失败", e)
                    }
                })
        }
    }

    /**
     * 协议点击监听器接口
     */
    interface OnAgreementClickListener {
        /** 用户同意协议 */
        fun onAgree()
        /** 用户不同意协议 */
        fun onDisagree()
        /** 用户点击用户服务协议 */
        fun onUserAgreementClick()
        /** 用户点击隐私政策 */
        fun onPrivacyPolicyClick()
        /** 用户未勾选协议时点击同意 */
        fun onNeedCheckAgreement()
    }
}
