/*
 * Shows a centered, scale-animated dialog whose body text is an article fetched by name over HTTP,
 * with a confirm button that only dismisses it. The request starts inside the Builder's init
 * block, so it goes out as soon as the Builder is constructed, before the dialog is created or
 * shown. The response fills the lazily looked-up content TextView whenever it arrives. A failed or
 * empty result leaves the layout's own text in place.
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
import com.hjq.http.request.PostRequest
import com.quavobex.taole.R
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.model.HttpData

/**
 * 交易须知弹窗：按名称加载文章内容，加载失败不影响弹窗展示
 */
class PublishTradeRulesDialog {

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        /**
         * Resolved on first access, which in this class happens only in the HTTP success callback.
         */
        private val agreementContentTextView: TextView? by lazy {
            findViewById(R.id.tv_agreement_content)
        }

        init {
            setContentView(R.layout.publish_trade_rules_dialog)
            setAnimStyle(AnimAction.ANIM_SCALE)
            setGravity(Gravity.CENTER)
            // The same string is both the name sent to the server and the key used to pick the
            // HTML out of the response bean.
            val articleId = "交易须知"
            loadArticle(articleId)
            setOnClickListener(R.id.btn_confirm, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog?, view: View) {
                    dismiss()
                }
            })
        }

        /**
         * 加载文章内容，成功后更新弹窗；失败仅打日志
         */
        private fun loadArticle(articleId: String) {
            (EasyHttp.post(context as? LifecycleOwner)
                .api(ShowArticleStrApi().setName(articleId)) as PostRequest)
                .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                    override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                        // A missing result, missing data, no entry under the article name or empty
                        // HTML each return early and leave the text unchanged.
                        val bean = result?.data ?: return
                        val html = bean[articleId] ?: return
                        if (html.isEmpty()) return
                        // Uses the flag-taking fromHtml on API 24 and above and the
                        // single-argument form below it.
                        val spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                        } else {
                            @Suppress("DEPRECATION")
                            Html.fromHtml(html)
                        }
                        agreementContentTextView?.text = spanned
                    }

                    override fun onFail(e: Exception?) {
                        Log.e("OrderCheckoutActivity", "发货须知内容加载失败", e)
                    }
                })
        }
    }
}
