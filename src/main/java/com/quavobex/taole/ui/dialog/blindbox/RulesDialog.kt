/*
 * Builds a bottom-anchored dialog that shows blind-box rules text fetched from the server. The
 * constructor sets the layout, animation and size, wires the close button, then starts the request
 * at once, so the text can arrive after the dialog is already shown. On success the response data
 * is read as a map keyed by the same article name sent in the request, and its HTML value fills
 * the content view. Closing dismisses the dialog, then notifies the optional listener.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.content.Context
import android.os.Build
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.model.HttpData

class RulesDialog {

    /**
     * 开箱规则说明弹窗
     */
    interface OnListener {
        /**
         * 关闭
         */
        fun onDialogClose()
    }

    class Builder(context: Context) :
        BaseDialog.Builder<Builder?>(context) {
        private val closeImageView: ImageView? by lazy {
            findViewById<ImageView>(R.id.iv_rules_close) //关闭
        }

        private val tvDynamicRulesContent: ShapeTextView? by lazy {
            findViewById<ShapeTextView>(R.id.tv_dynamic_rules_content) //内容
        }


        private var listener: OnListener? = null

        init {
            // Must run before initClickListeners and the request, since the lazy view lookups
            // resolve on first access and need this layout in place.
            setContentView(R.layout.rules_dialog)
            setAnimStyle(AnimAction.ANIM_BOTTOM)
            setGravity(Gravity.BOTTOM)
            setCancelable(true)

            // 获取屏幕尺寸并设置为70%高度
            val displayMetrics = getContext().resources.displayMetrics
            val widthPx = displayMetrics.widthPixels
            // Height is 70% of the screen, truncated; for example a 2400 px tall screen gives 1680
            // px.
            val heightPx = (displayMetrics.heightPixels * 0.7).toInt() // 70%高度

            setWidth(widthPx)
            setHeight(heightPx)

            // 初始化点击事件
            initClickListeners()
            loadBlindBoxAnnouncement()
        }

        @SingleClick
        private fun initClickListeners() {
            // 关闭按钮
            closeImageView?.setOnClickListener{
                dismiss()
                // The listener is read at click time, so setListener may be called after
                // construction and still takes effect.
                if (listener != null) {
                    listener!!.onDialogClose()
                }
            }
        }

        fun setListener(listener: OnListener): Builder {
            this.listener = listener
            return this
        }

        companion object {
            private const val TAG = "RulesDialog"
        }


        /**
         * 加载盲盒规则
         */
        private fun loadBlindBoxAnnouncement() {
            // If the context is not a LifecycleOwner, null is passed here.
            EasyHttp.post(context as? LifecycleOwner)
                .api(ShowArticleStrApi().setName("APP盲盒规则"))
                .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                    override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                        // A null result or null data skips the update, and so does an empty or
                        // missing value below, leaving the view's layout text as is.
                        result?.data?.let { data ->
                            val content = (data as HashMap<*, *>)["APP盲盒规则"] as String?
                            if (!content.isNullOrEmpty()) {
                                // API 24 and above use the flag-taking overload; older versions
                                // fall back to the one-argument form.
                                val spannedContent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY)
                                } else {
                                    @Suppress("DEPRECATION")
                                    Html.fromHtml(content)
                                }
                                // The safe call does nothing if the content view is not found in
                                // the layout.
                                tvDynamicRulesContent?.setText(spannedContent)
                            }
                        }
                    }

                    override fun onFail(throwable: java.lang.Exception?) {
                        Log.e("OrderCheckoutActivity", "发货须知内容加载失败", throwable)
                    }

                })
        }
    }
}
