/*
 * Shows a centered, cancelable dialog that fetches one fixed rules article as soon as it is built
 * and renders its HTML into the content text view. It follows the same builder and request flow as
 * the three-tab agreement dialog, but it has no tab buttons and no stale-response check. Only the
 * close icon is wired: it calls onCancel and dismisses, so nothing in this builder calls
 * onConfirm.
 */
package com.quavobex.taole.ui.dialog.blindbox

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
 * desc   : 抽赏规则弹窗 - 爆爆桃抽赏规则
 */
class BbtBlindBoxRulesDialog {

    interface OnListener {
        fun onConfirm() {}
        fun onCancel() {}
    }

    /**
     * With a single value, switchAgreementType and the when in updateAgreementContent always take
     * the same path.
     */
    enum class AgreementType {
        USAGE_AGREEMENT,    // 爆爆桃抽赏规则
    }

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        private var listener: OnListener? = null
        private var currentAgreementType = AgreementType.USAGE_AGREEMENT

        /**
         * The view is resolved lazily, on the first successful response, after init has set the
         * layout.
         */
        private val agreementContentTextView by lazy { findViewById<ShapeTextView>(R.id.tv_agreement_content) }

        init {
            setContentView(R.layout.dialog_bbbt_blindbox_rules)
            setAnimStyle(AnimAction.ANIM_SCALE)
            setGravity(Gravity.CENTER)
            setCancelable(true)
            initClickListeners()
            // The request starts inside the constructor, before any listener can be set.
            initDefaultState()
        }

        private fun initClickListeners() {
            // 关闭按钮
            setOnClickListener(R.id.iv_close, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog?, view: View) {
                    listener?.onCancel()
                    dismiss()
                }
            })
        }

        private fun initDefaultState() {
            switchAgreementType(AgreementType.USAGE_AGREEMENT)
        }

        /**
         * Unlike the three-tab dialog, there are no buttons to recolor, so only the content is
         * reloaded.
         */
        private fun switchAgreementType(type: AgreementType) {
            currentAgreementType = type
            updateAgreementContent()
        }

        private fun updateAgreementContent() {
            // 根据不同的协议类型调用相应的接口
            when (currentAgreementType) {
                AgreementType.USAGE_AGREEMENT -> getUsageAgreementContent()
            }
        }

        private fun getUsageAgreementContent() {
            // 爆爆桃抽赏规则
            loadArticle("爆爆桃抽赏规则")
        }

        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }

        /**
         * 加载文章内容
         */
        private fun loadArticle(name: String) {
            // No request type is captured here, because the only article name cannot change while
            // a request is in flight.
            EasyHttp.post(context as? LifecycleOwner)
                .api(ShowArticleStrApi().setName(name))
                .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                    override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                        val data = result?.getData()
                        // If the entry is missing or empty, the text view keeps whatever text the
                        // layout gives it.
                        val content = data?.get(name)
                        if (!content.isNullOrEmpty()) {
                            val spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY)
                            } else {
                                @Suppress("DEPRECATION")
                                Html.fromHtml(content)
                            }
                            agreementContentTextView?.text = spanned
                        }
                    }

                    // On failure, the error is only logged, and nothing is shown to the user.
                    override fun onFail(e: Exception?) {
                        Log.e("OrderCheckoutActivity", "发货须知内容加载失败", e)
                    }
                })
        }
    }
}
