/*
 * Builds a centered, scale-animated rules dialog whose title and HTML body come from one of two
 * server articles, chosen by an integer rules type. init wires the close, cancel and confirm
 * buttons and immediately loads the article for the default type, and setRulesType switches the
 * type and loads again. Because a second request can overlap the first, loadArticle records the
 * latest requested name in loadingArticleId. Each response is applied only if it still matches, so
 * the last call wins regardless of arrival order.
 */
package com.quavobex.taole.ui.dialog.user

import android.content.Context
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
import com.quavobex.taole.ext.applyTextStrokeBlackEffect
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.model.HttpData

/**
 * 桃花/积分规则弹窗
 */
class PeachBlossomPointsRulesDialog {

    /**
     * Integer codes accepted by setRulesType; any other value matches no branch in
     * updateRulesByType.
     */
    companion object {
        const val TYPE_POINTS = 0
        const val TYPE_PEACH_BLOSSOM = 1
    }

    /**
     * 协议类型枚举
     */
    enum class AgreementType {
        USAGE_AGREEMENT     // 使用说明
    }

    /**
     * 监听器回调
     */
    interface OnListener {
        fun onCancel() {}
        fun onConfirm() {}
    }

    /**
     * Builder类
     */
    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        private val agreementContentTextView by lazy { findViewById<ShapeTextView>(R.id.tv_agreement_content) }
        private val tvRulesTitle by lazy { findViewById<ShapeTextView>(R.id.tv_rules_title) }
        private var listener: OnListener? = null
        private var currentAgreementType: AgreementType = AgreementType.USAGE_AGREEMENT
        /**
         * Defaults to the peach blossom code, so a builder never given a type loads that article
         * during init.
         */
        private var rulesType: Int = TYPE_PEACH_BLOSSOM
        /**
         * Name of the most recent request; a response for any other name is discarded.
         */
        private var loadingArticleId: String? = null

        /**
         * The layout must be inflated before initDefaultState, whose load sets the title view and
         * later the content view.
         */
        init {
            setContentView(R.layout.dialog_peach_blossom_points_rules)
            setAnimStyle(AnimAction.ANIM_SCALE)
            setGravity(Gravity.CENTER)
            setCancelable(true)
            
            // 初始化点击事件
            initClickListeners()
            
            // 初始化默认协议类型
            initDefaultState()
        }

        /**
         * Close and cancel notify onCancel, confirm notifies onConfirm, and every handler then
         * dismisses the dialog.
         */
        private fun initClickListeners() {
            // 关闭按钮
            setOnClickListener(R.id.iv_close, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog?, view: View) {
                    listener?.onCancel()
                    dismiss()
                }
            })

            setOnClickListener(R.id.btn_cancel, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog?, view: View) {
                    listener?.onCancel()
                    dismiss()
                }
            })

            setOnClickListener(R.id.iv_close, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog?, view: View) {
                    listener?.onCancel()
                    dismiss()
                }
            })

            setOnClickListener(R.id.btn_confirm, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog?, view: View) {
                    listener?.onConfirm()
                    dismiss()
                }
            })
        }

        private fun initDefaultState() {
            // 默认显示使用说明
            switchAgreementType(AgreementType.USAGE_AGREEMENT)
        }

        private fun switchAgreementType(agreementType: AgreementType) {
            currentAgreementType = agreementType
            updateAgreementContent()
        }

        private fun updateAgreementContent() {
            when (currentAgreementType) {
                AgreementType.USAGE_AGREEMENT -> getUsageAgreementContent()
            }
        }

        private fun updateRulesByType() {
            // An unknown rulesType skips both branches, so there is no title change and no
            // request, but the stroke effect below still runs.
            when (rulesType) {
                TYPE_PEACH_BLOSSOM -> {
                    // 显示“桃花规则”
                    tvRulesTitle?.text = "规则说明"
                    loadArticle("桃花规则")
                }
                TYPE_POINTS -> {
                    // 显示“积分规则”
                    tvRulesTitle?.text = "规则说明"
                    loadArticle("积分规则")
                }
            }
            // 应用文本黑色描边效果
            tvRulesTitle?.applyTextStrokeBlackEffect()
        }

        private fun getUsageAgreementContent() {
            // 根据 rulesType 决定展示桃花规则或积分规则
            updateRulesByType()
        }

        /**
         * 设置显示类型
         */
        fun setRulesType(type: Int): Builder {
            // Example: Builder(ctx).setRulesType(TYPE_POINTS) first requests the peach blossom
            // article from init, then the points article here. loadingArticleId ends as the points
            // name, so the peach reply is dropped even if it arrives last.
            this.rulesType = type
            // 立即刷新规则内容
            updateRulesByType()
            return this
        }

        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }


        /**
         * 从接口加载文章内容并显示在协议框中
         */
        private fun loadArticle(articleId: String) {
            // Set before the request is posted so that a reply to an older call can be told apart
            // from this one.
            loadingArticleId = articleId
            val context = getContext()
            EasyHttp.post(context as? LifecycleOwner)
                .api(ShowArticleStrApi().setName(articleId))
                .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                    override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                        // articleId is this call's captured parameter, and comparing it with the
                        // field drops stale replies; two calls for the same name both pass and
                        // both write the view.
                        if (articleId != loadingArticleId) return
                        val data = result?.getData()
                        // Looked up under the same name that was sent in the request.
                        val content = data?.get(articleId)
                        // Null or empty content leaves the previous text, which may still belong
                        // to the other rules type.
                        if (!content.isNullOrEmpty()) {
                            val spanned = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY)
                            } else {
                                @Suppress("DEPRECATION")
                                Html.fromHtml(content)
                            }
                            agreementContentTextView?.text = spanned
                        }
                    }

                    override fun onFail(e: Exception?) {
                        // A failure is only logged; the view keeps whatever text it had.
                        Log.e("OrderCheckoutActivity", "发货须知内容加载失败", e)
                    }
                })
        }
    }
}
