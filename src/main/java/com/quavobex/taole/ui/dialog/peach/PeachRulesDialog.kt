/*
 * Builds a centered, cancelable dialog that fetches a rules article named "提现规则" from the server
 * and shows its HTML as styled text. init sets the layout, links the close, cancel and confirm
 * buttons to the OnListener callbacks, and selects the agreement type. Selecting the type calls
 * updateAgreementContent, which calls loadArticle. The request therefore starts when the Builder
 * is constructed, before setListener or show are called. The response arrives asynchronously
 * through EasyHttp, and the text view is filled only when the response holds a non-empty string
 * under the article name.
 */
package com.quavobex.taole.ui.dialog.peach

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
 * 协议对话框构建器
 */
class PeachRulesDialog {
    /**
     * 协议类型枚举
     */
    enum class AgreementType {
        /**
         * Each constant needs its own branch in updateAgreementContent, because that branch
         * chooses which article to load.
         */
        USAGE_AGREEMENT
    }

    class Builder constructor(context: Context) : BaseDialog.Builder<Builder>(context) {
        private var listener: OnListener? = null
        /**
         * Looked up lazily and nullable; the async callback assigns to it only through a safe
         * call.
         */
        private val agreementContentTextView: ShapeTextView? by lazy { findViewById(R.id.tv_agreement_content) }
        /**
         * 当前选中的协议类型
         */
        private var currentAgreementType: AgreementType = AgreementType.USAGE_AGREEMENT

        /**
         * The content view comes first, because the click registrations and the later text
         * assignment depend on views from this layout.
         */
        init {
            setContentView(R.layout.dialog_peach_rules)
            setAnimStyle(AnimAction.ANIM_SCALE)
            setGravity(Gravity.CENTER)
            setCancelable(true)

            // 初始化点击监听
            initClickListeners()

            // 初始化默认状态
            initDefaultState()
        }

        /**
         * 初始化点击监听器
         */
        private fun initClickListeners() {
            // 关闭按钮
            setOnClickListener(R.id.iv_close, object : BaseDialog.OnClickListener<View> {
                // onCancel runs before dismiss; OnListener gives empty default bodies, so an
                // implementer overrides only the callbacks it needs.
                override fun onClick(dialog: BaseDialog?, view: View) {
                    listener?.onCancel()
                    dismiss()
                }
            })

            // 取消按钮
            setOnClickListener(R.id.btn_cancel, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog?, view: View) {
                    listener?.onCancel()
                    dismiss()
                }
            })

            // 关闭按钮
            setOnClickListener(R.id.iv_close, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog?, view: View) {
                    listener?.onCancel()
                    dismiss()
                }
            })

            // 确认按钮
            setOnClickListener(R.id.btn_confirm, object : BaseDialog.OnClickListener<View> {
                // Confirm differs from cancel and close only in calling onConfirm before
                // dismissing.
                override fun onClick(dialog: BaseDialog?, view: View) {
                    listener?.onConfirm()
                    dismiss()
                }
            })
        }

        /**
         * 初始化默认状态
         */
        private fun initDefaultState() {
            switchAgreementType(AgreementType.USAGE_AGREEMENT)
        }

        /**
         * 切换协议类型
         */
        private fun switchAgreementType(agreementType: AgreementType) {
            // The field is stored before the update because updateAgreementContent chooses its
            // branch from it.
            this.currentAgreementType = agreementType

            // 更新内容
            updateAgreementContent()
        }

        /**
         * 更新协议内容显示
         */
        private fun updateAgreementContent() {
            when (currentAgreementType) {
                AgreementType.USAGE_AGREEMENT -> getUsageAgreementContent()
            }
        }

        /**
         * 加载提现规则内容
         */
        private fun getUsageAgreementContent() {
            // The same name is sent as the request parameter and used as the key to read the
            // response.
            var articleName = "提现规则"
            loadArticle(articleName)
        }

        /**
         * 设置监听器
         */
        fun setListener(listener: OnListener?): Builder {
            // The article load is already in flight by the time this runs, so the listener only
            // affects button clicks.
            this.listener = listener
            return this
        }

        /**
         * 加载文章详情
         */
        private fun loadArticle(articleId: String) {
            val api = ShowArticleStrApi().setName(articleId)
            // The safe cast passes null when the context is not a LifecycleOwner.
            EasyHttp.post(context as? LifecycleOwner)
                .api(api)
                .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                    override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                        // A null result or null data ends the callback and leaves the text view
                        // unchanged.
                        val data = result?.getData() ?: return
                        // The payload is read as a map keyed by the requested name; for "提现规则" the
                        // value stored under "提现规则" is taken as a nullable String.
                        val text = (data as HashMap<*, *>)[articleId] as String?
                        if (text.isNullOrEmpty()) return
                        // API 24 and above use FROM_HTML_MODE_LEGACY; older versions use the
                        // deprecated single-argument overload, which has no mode flag.
                        val spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
                        } else {
                            @Suppress("DEPRECATION")
                            Html.fromHtml(text)
                        }

                        agreementContentTextView?.text = spanned
                    }

                    override fun onFail(throwable: Exception?) {
                        // A failure is only logged, so the text view keeps whatever the layout
                        // gave it.
                        Log.e("OrderCheckoutActivity", "发货须知内容加载失败", throwable)
                    }
                })
        }
    }

    /**
     * 点击监听接口定义
     */
    interface OnListener {

        /**
         * 点击取消/关闭按钮时回调
         */
        fun onCancel() {
        }

        /**
         * 点击确认按钮时回调
         */
        fun onConfirm() {
        }
    }
}
