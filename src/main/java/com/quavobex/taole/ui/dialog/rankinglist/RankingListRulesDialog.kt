/*
 * Builds a centered, cancelable, scale-animated dialog that shows a rules article fetched from the
 * server as HTML. Constructing the builder runs the whole path: init inflates the layout and wires
 * the close button, then switchAgreementType and updateAgreementContent lead to loadArticle.
 * loadArticle posts the request and, on success, writes the parsed text into the content view.
 */
package com.quavobex.taole.ui.dialog.rankinglist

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
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.model.HttpData

/**
 * 排行榜规则弹窗
 */
class RankingListRulesDialog {

    /**
     * 协议类型枚举
     */
    enum class AgreementType {
        /**
         * The only constant, so the when in updateAgreementContent has a single branch and the
         * same article is always loaded.
         */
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

        /**
         * Looked up on first access, which happens in the network callback after init has already
         * inflated the layout.
         */
        private val agreementContentTextView by lazy { findViewById<ShapeTextView>(R.id.tv_agreement_content) }
        private var listener: OnListener? = null
        private var currentAgreementType: AgreementType = AgreementType.USAGE_AGREEMENT

        /**
         * setContentView must come before initDefaultState, because the load it starts later reads
         * this layout's views; the request is therefore sent at construction, not when the dialog
         * is shown.
         */
        init {
            setContentView(R.layout.dialog_ranking_list_rules)
            setAnimStyle(AnimAction.ANIM_SCALE)
            setGravity(Gravity.CENTER)
            setCancelable(true)
            
            // 初始化点击事件
            initClickListeners()
            
            // 初始化默认协议类型
            initDefaultState()
        }

        private fun initClickListeners() {
            // 关闭按钮
            setOnClickListener(R.id.iv_close, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog?, view: View) {
                    // The listener field is read at click time, so a listener set after
                    // construction still gets this call.
                    listener?.onCancel()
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

        private fun getUsageAgreementContent(){
            loadArticle("排行榜规则")
        }



        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }


        /**
         * 从接口加载文章内容并显示在协议框中
         */
        private fun loadArticle(articleId: String) {
            val context = getContext()
            // A context that is not a LifecycleOwner becomes a null owner here.
            EasyHttp.post(context as? LifecycleOwner)
                .api(ShowArticleStrApi().setName(articleId))
                .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                    override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                        val data = result?.getData()
                        // The article is read back under the same name it was requested with, so
                        // the two strings must match exactly.
                        val content = data?.get(articleId)
                        // Null or empty content leaves the view's existing text in place.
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
                        // A failure is only logged; the view keeps its text and nothing retries.
                        Log.e("OrderCheckoutActivity", "发货须知内容加载失败", e)
                    }
                })
        }
    }
}
