/*
 * Shows a centered rules dialog that fetches one fixed article by name as soon as the builder is
 * made, then renders its HTML into the content text view. The confirm button only dismisses it. If
 * the reply is missing or empty, the text view keeps what the layout defines.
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
 * description: 背包规则弹窗
 */
class BackpackRulesDialog {

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {
        
        private val agreementContentTextView: TextView? by lazy { findViewById(R.id.tv_agreement_content) }
        
        init {
            setContentView(R.layout.backpack_rules_dialog)
            setAnimStyle(AnimAction.ANIM_SCALE)
            setGravity(Gravity.CENTER)
            // The request starts in init right after the layout is set, so the lazily found text
            // view can be resolved when the reply arrives.
            loadArticle("APP背包规则")
            setOnClickListener(R.id.btn_confirm, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog?, view: View) {
                    dismiss()
                }
            })
        }

        private fun loadArticle(articleId: String) {
            // A safe cast: a context that is not a LifecycleOwner passes null instead of throwing.
            val lifecycleOwner: LifecycleOwner? = context as? LifecycleOwner
            EasyHttp.post(lifecycleOwner)
                .api(ShowArticleStrApi().setName(articleId))
                .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                    override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                        // The reply's data is looked up by the same name that was requested. A
                        // null result, null data or a missing entry skips rendering.
                        result?.getData()?.get(articleId)?.let { html ->
                            if (html.isNotEmpty()) {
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
                            }
                        }
                    }

                    // Failure is only logged; the text view is not changed.
                    override fun onFail(throwable: Exception?) {
                        Log.e("OrderCheckoutActivity", "发货须知内容加载失败", throwable)
                    }
                })
        }
    }
}
