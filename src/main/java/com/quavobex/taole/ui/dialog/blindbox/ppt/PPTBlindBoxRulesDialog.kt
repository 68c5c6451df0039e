/*
 * Shows a cancelable, centered dialog whose body text is fetched from the server as HTML.
 * Construction runs the whole chain: the layout is set, the close button is wired, and the default
 * agreement type leads through updateAgreementContent to loadArticle, which posts a request for a
 * fixed article name. On success the response bean is indexed by that same name, and the converted
 * text goes into the content view; empty content or a failed request leaves the view unchanged.
 */
package com.quavobex.taole.ui.dialog.blindbox.ppt

import android.content.Context
import android.os.Build
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.View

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
 * PPT盲盒规则弹窗
 */
class PPTBlindBoxRulesDialog {

    /**
     * 用户协议类型
     */
    enum class AgreementType {
        /**
         * This is the only value, so the when in updateAgreementContent has a single branch and
         * needs no else.
         */
        USAGE_AGREEMENT  // APP盲盒规则
    }

    /**
     * 监听器
     */
    interface OnListener {
        /**
         * 点击取消/关闭
         */
        fun onCancel() {}

        /**
         * 点击确定
         */
        fun onConfirm() {}
    }

    /**
     * Builder
     */
    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        // UI组件
        private val agreementContentTextView: ShapeTextView? by lazy {
            // Looked up lazily on first access, which happens in the success callback after
            // setContentView has run in init.
            findViewById(R.id.tv_agreement_content)
        }

        // 监听器
        private var listener: OnListener? = null

        // 当前协议类型
        private var currentAgreementType: AgreementType = AgreementType.USAGE_AGREEMENT

        init {
            setContentView(R.layout.dialog_ppt_blindbox_rules)
            setAnimStyle(AnimAction.ANIM_SCALE)
            setGravity(Gravity.CENTER)
            // A back press or outside touch can close the dialog; that path skips the close-button
            // handler, so onCancel is not called.
            setCancelable(true)

            initClickListeners()
            initDefaultState()
        }

        /**
         * 初始化点击监听器
         */
        private fun initClickListeners() {
            setOnClickListener(R.id.iv_close,object :BaseDialog.OnClickListener<View>{
                override fun onClick(
                    dialog: BaseDialog?,
                    view: View
                ) {
                    // The listener is told before dismiss; with a null listener this step is
                    // skipped.
                    listener?.onCancel()
                    dismiss()
                }
            })
        }

        /**
         * 初始化默认状态
         */
        private fun initDefaultState() {
            // 默认显示用户使用协议
            switchAgreementType(AgreementType.USAGE_AGREEMENT)
        }

        /**
         * 切换协议类型
         */
        private fun switchAgreementType(agreementType: AgreementType) {
            currentAgreementType = agreementType

            // 更新协议内容
            updateAgreementContent()
        }

        /**
         * 更新协议内容
         */
        private fun updateAgreementContent() {

            when (currentAgreementType) {
                AgreementType.USAGE_AGREEMENT -> {
                    getUsageAgreementContent()
                }
            }

        }


        /**
         * 获取用户使用协议内容
         */
        private fun getUsageAgreementContent() {

            // The same string is both the request name and the key read from the response bean in
            // loadArticle.
            val articleName = "APP盲盒规则"

            loadArticle(articleName)

        }

        /**
         * 设置监听器
         */
        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }

        /**
         * 加载文章内容
         */
        private fun loadArticle(articleId: String) {

            // The request is tied to the context only when that context is a LifecycleOwner;
            // otherwise null is passed.
            EasyHttp.post(context as? LifecycleOwner)
                .api(ShowArticleStrApi().setName(articleId))
                .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {

                    override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                        result?.data?.let { bean ->

                            val content = bean[articleId]
                            // Null or empty content leaves the text view showing the text from the
                            // layout.
                            if (!content.isNullOrEmpty()) {

                                // 使用Html.fromHtml转换HTML内容
                                val spannedText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    // API 24 and above use the overload that takes a mode, here
                                    // the legacy mode; older versions use the single-argument
                                    // form.
                                    Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY)
                                } else {
                                    Html.fromHtml(content)
                                }

                                // 设置到TextView
                                agreementContentTextView?.text = spannedText

                            }

                        }
                    }

                    override fun onFail(e: Exception?) {

                        // A failure is only logged; there is no retry and the listener is not
                        // told.
                        Log.e("OrderCheckoutActivity", "发货须知内容加载失败", e)

                    }

                })

        }

    }

}
