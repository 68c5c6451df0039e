/*
 * Builds a cancelable, scale-animated notice dialog whose body text is fetched from the server
 * while the builder is being constructed. The constructor inflates the layout, binds the close
 * icon and the bottom text to the same close path (notify the optional listener, then dismiss),
 * and starts a POST request for a fixed article name. When the response arrives, the HTML stored
 * under that name is rendered into the content view. A failed request is only logged.
 */
package com.quavobex.taole.ui.dialog

import android.content.Context
import android.os.Build
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.R
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.model.HttpData

class NoticeDialog {

    interface OnListener {
        fun onConfirm(dialog: BaseDialog?)

        /**
         * Has an empty default body, so implementers only have to supply onConfirm.
         */
        fun onClose(dialog: BaseDialog?) {}
    }

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {
        private val closeButton: ImageView? by lazy { findViewById(R.id.iv_notice_close) }
        /**
         * Internal rather than private, so other code in the module can reach the content view.
         */
        internal val contentText: TextView? by lazy { findViewById(R.id.tv_notice_content) }
        private val bottomText: TextView? by lazy { findViewById(R.id.tv_notice_bottom) }

        private var listener: OnListener? = null

        init {
            setContentView(R.layout.notice_dialog)
            setAnimStyle(AnimAction.ANIM_SCALE)
            setCancelable(true)
            // The listener is read when the click happens, so a listener set through setListener
            // after construction still receives onClose.
            setOnClickListener(R.id.iv_notice_close, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog?, view: View) {
                    listener?.onClose(dialog)
                    dismiss()
                }
            })
            setOnClickListener(R.id.tv_notice_bottom, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog?, view: View) {
                    listener?.onClose(dialog)
                    dismiss()
                }
            })
            // Runs during init, so the request is already in flight before any chained setter on
            // the builder runs.
            loadArticle("APP首页公告通知")
        }

        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }

        /** Fetches the article by name and shows its HTML text in the content view. */
        private fun loadArticle(articleId: String) {
            // If the context is not a LifecycleOwner, the safe cast yields null and no owner is
            // passed to the request.
            val httpCall = EasyHttp.post(context as? LifecycleOwner).api(ShowArticleStrApi().setName(articleId))
            httpCall.request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                    // Looks the text up by the same name that was sent in the request. A null or
                    // empty value leaves the layout's text unchanged.
                    val html = result?.getData()?.get(articleId)
                    html?.takeIf { it.isNotEmpty() }?.let {
                        // API 24 and later takes a mode flag. Older versions fall back to the
                        // single-argument overload.
                        val contentResult = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                        } else {
                            Html.fromHtml(html)
                        }
                        contentText?.text = contentResult
                    }
                }

                override fun onFail(throwable: Exception) {
                    // Nothing else happens on failure, so the dialog keeps whatever content text
                    // the layout defines.
                    Log.w("NoticeDialog", "Loading notice article failed", throwable)
                }
            })
        }
    }
}
