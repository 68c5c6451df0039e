/*
 * Shows a dismissible notice dialog whose body text is fetched from the server as soon as the
 * builder is created. Construction inflates the layout, wires the close icon and the bottom text
 * to the same close path, then posts a request for one named article. On success the returned HTML
 * replaces the content text. On failure only a warning is logged.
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

/**
 * 盲盒说明对话框
 */
class BlindBoxNoticeDialog {

    /**
     * onClose has an empty default body, so implementers only have to supply onConfirm.
     */
    interface OnListener {
        fun onConfirm(dialog: BaseDialog)
        fun onClose(dialog: BaseDialog) {}
    }

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        private var listener: OnListener? = null
        /**
         * These lazy lookups resolve on first access, which comes after init has called
         * setContentView.
         */
        private val closeButton: ImageView? by lazy { findViewById(R.id.iv_notice_close) }
        val contentText: TextView? by lazy { findViewById(R.id.tv_notice_content) }
        private val bottomText: TextView? by lazy { findViewById(R.id.tv_notice_bottom) }

        init {
            setContentView(R.layout.notice_dialog)
            setAnimStyle(AnimAction.ANIM_SCALE)
            setCancelable(true)
            // Both click targets call onClose before dismiss. The listener field is read at click
            // time, so one set later through setListener still receives the call.
            setOnClickListener(R.id.iv_notice_close, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog, view: View) {
                    listener?.onClose(dialog)
                    dismiss()
                }
            })
            setOnClickListener(R.id.tv_notice_bottom, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog, view: View) {
                    listener?.onClose(dialog)
                    dismiss()
                }
            })
            // The request starts during construction, before show(), so the text may arrive before
            // or after the dialog is displayed.
            loadArticle("盲盒购物注意规则")
        }

        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }

        private fun loadArticle(articleId: String) {
            EasyHttp.post(getContext() as? LifecycleOwner)
                    .api(ShowArticleStrApi().setName(articleId))
                    .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {

                        override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                            result?.data?.let {
                                // The article name sent in the request is also the key used to
                                // look up the content in the returned data.
                                var content = it[articleId]
                                // A null or empty article leaves the layout's default text in
                                // place.
                                if (!content.isNullOrEmpty()) {
                                    // From API 24 (N) the flags overload is used, and older
                                    // versions fall back to the single-argument call.
                                    val span = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY)
                                    } else {
                                        Html.fromHtml(content)
                                    }
                                    contentText?.setText(span)
                                }
                            }
                        }

                        // Failure is not shown to the user, and the request is not retried.
                        override fun onFail(e: Exception?) {
                            Log.w("BlindBoxNoticeDialog", "Loading notice article failed", e)
                        }
                    })
        }

    }

}
