/*
 * Shows a centered rules dialog whose text is not loaded in init. Each setAgreementName call
 * stores the name and requests that article, and the reply's HTML is rendered into the content
 * view. When the reply carries data but the entry for the name is missing or empty, a fixed
 * "cannot load" message is shown instead. A failed request shows a separate network message. A
 * reply whose data is null changes nothing, and the confirm button only dismisses.
 */
package com.quavobex.taole.ui.dialog.backpack

import android.content.Context
import android.os.Build
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.R
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.model.HttpData

/**
 * description: 背包交易规则弹窗
 */
class BackpackTradingRulesDialog {

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {
        
        private val agreementContentTextView: TextView? by lazy { findViewById(R.id.tv_agreement_content) }
        
        /**
         * Holds the last name passed to setAgreementName; it is an empty string before any call.
         */
        private var currentAgreementName: String = ""
        
        /**
         * Without a later setAgreementName call, the text view keeps the layout's own content.
         */
        init {
            setContentView(R.layout.backpack_trading_rules_dialog)
            setAnimStyle(AnimAction.ANIM_SCALE)
            setGravity(Gravity.CENTER)
            
            // 协议内容由 setAgreementName 触发加载
            
            setOnClickListener(R.id.btn_confirm, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog?, view: View) {
                    dismiss()
                }
            })
        }

        /**
         * 设置协议名称并加载内容
         * @param agreementName 协议名称
         */
        fun setAgreementName(agreementName: String): Builder {
            // Each call sends a new request. Calling it again before a reply arrives lets
            // whichever reply comes back last set the text.
            this.currentAgreementName = agreementName
            loadArticle(agreementName)
            return this
        }

        private fun loadArticle(articleId: String) {
            Log.d("BackpackTradingRulesDialog", "开始加载协议内容: $articleId")
            // A safe cast: a context that is not a LifecycleOwner passes null instead of throwing.
            val lifecycleOwner: LifecycleOwner? = context as? LifecycleOwner
            EasyHttp.post(lifecycleOwner)
                .api(ShowArticleStrApi().setName(articleId))
                .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                    override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                        // A null result or null data leaves the view untouched. Otherwise the
                        // entry for the requested name is used.
                        result?.getData()?.let { data ->
                            val html = data[articleId]
                            // Null and empty entries both take the fallback-message branch.
                            if (!html.isNullOrEmpty()) {
                                Log.d("BackpackTradingRulesDialog", "协议内容加载成功: $articleId, 长度: ${html.length}")
                                // API 24 and above use the flags overload in legacy mode; older
                                // versions fall back to the deprecated one-argument call.
                                val rendered: android.text.Spanned? =
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                                    } else {
                                        @Suppress("DEPRECATION")
                                        Html.fromHtml(html)
                                    }
                                agreementContentTextView?.text = rendered
                            } else {
                                Log.w("BackpackTradingRulesDialog", "协议内容为空: $articleId")
                                agreementContentTextView?.text = "协议内容暂时无法加载，请稍后再试"
                            }
                        }
                    }

                    override fun onFail(throwable: Exception?) {
                        Log.e("BackpackTradingRulesDialog", "协议内容加载失败: $articleId", throwable)
                        // A failed request replaces any earlier text with the network error
                        // message.
                        agreementContentTextView?.text = "协议内容加载失败，请检查网络连接后重试"
                    }
                })
        }
    }
}
