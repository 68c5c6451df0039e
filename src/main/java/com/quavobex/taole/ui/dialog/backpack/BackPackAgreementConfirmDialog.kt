/*
 * Shows a centered, cancelable dialog with three tabs, each loading a rule article from the server
 * into one text view, plus cancel and confirm actions reported through OnListener. Each tab tap
 * goes through switchAgreementType, which stores the selected type, recolours the buttons and
 * requests the matching article. That stored type is the shared state: each request remembers the
 * type it was made for and drops its reply if the selection has changed meanwhile.
 */
package com.quavobex.taole.ui.dialog.backpack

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
import com.hjq.shape.view.ShapeButton
import com.hjq.shape.view.ShapeTextView
import com.quavobex.taole.R
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.model.HttpData

class BackPackAgreementConfirmDialog {

    /**
     * Both callbacks have empty default bodies, so an implementer overrides only what it needs;
     * the close icon and the cancel button both call onCancel.
     */
    interface OnListener {
        fun onConfirm() {}
        fun onCancel() {}
    }

    /**
     * Decides which tab button is highlighted and which article name loadArticle requests.
     */
    enum class AgreementType {
        USAGE_AGREEMENT,    // APP交易须知
        LOTTERY_RULES,      // APP发货须知
        SHIPPING_AGREEMENT  // APP退换货须知
    }

    /**
     * All setup runs in init, so setListener can be called afterwards; the listener is read only
     * when a button is clicked.
     */
    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        private var listener: OnListener? = null
        private val usageAgreementButton: ShapeButton? by lazy {
            findViewById<ShapeButton>(R.id.btn_usage_agreement)
        }
        private val lotteryRulesButton: ShapeButton? by lazy {
            findViewById<ShapeButton>(R.id.btn_lottery_rules)
        }
        private val shippingAgreementButton: ShapeButton? by lazy {
            findViewById<ShapeButton>(R.id.btn_shipping_agreement)
        }
        private val agreementContentTextView: ShapeTextView? by lazy {
            findViewById<ShapeTextView>(R.id.tv_agreement_content)
        }
        private var currentAgreementType = AgreementType.USAGE_AGREEMENT

        /**
         * setContentView must run first, because the lazy view fields and click bindings resolve
         * IDs against that layout, and initDefaultState recolours the buttons and starts the first
         * request.
         */
        init {
            setContentView(R.layout.dialog_back_pack_agreement_confirm)
            setAnimStyle(AnimAction.ANIM_SCALE)
            setGravity(Gravity.CENTER)
            setCancelable(true)
            initClickListeners()
            initDefaultState()
        }

        private fun initClickListeners() {
            // 关闭按钮点击事件
            setOnClickListener(R.id.iv_close, BaseDialog.OnClickListener<View?> { dialog, view ->
                listener?.onCancel()
                dismiss()
            })

            // 三个协议按钮的点击事件
            setOnClickListener(R.id.btn_usage_agreement, BaseDialog.OnClickListener<View?> { dialog, view ->
                switchAgreementType(AgreementType.USAGE_AGREEMENT)
            })

            setOnClickListener(R.id.btn_lottery_rules, BaseDialog.OnClickListener<View?> { dialog, view ->
                switchAgreementType(AgreementType.LOTTERY_RULES)
            })

            setOnClickListener(R.id.btn_shipping_agreement, BaseDialog.OnClickListener<View?> { dialog, view ->
                switchAgreementType(AgreementType.SHIPPING_AGREEMENT)
            })

            // 取消和确认按钮点击事件
            setOnClickListener(R.id.btn_cancel, BaseDialog.OnClickListener<View?> { dialog, view ->
                listener?.onCancel()
                dismiss()
            })
            setOnClickListener(R.id.btn_confirm, BaseDialog.OnClickListener<View?> { dialog, view ->
                listener?.onConfirm()
                dismiss()
            })
        }

        private fun initDefaultState() {
            // 默认显示交易须知
            switchAgreementType(AgreementType.USAGE_AGREEMENT)
        }

        /**
         * The type is stored before updateAgreementContent because loadArticle captures
         * currentAgreementType as the tag of its request. Tapping the already selected tab still
         * recolours and re-requests.
         */
        private fun switchAgreementType(agreementType: AgreementType) {
            currentAgreementType = agreementType
            updateButtonStates()
            updateAgreementContent()
        }

        /**
         * Each button compares its own type with currentAgreementType, so at most one gets the
         * selected text and background colours; intoBackground rebuilds the drawable to apply the
         * new solid colour.
         */
        private fun updateButtonStates() {
            val selectedTextColor = context.getColor(R.color.common_color_FFBC36)
            val unselectedTextColor = context.getColor(R.color.common_text_color_777777)
            val selectedBgColor = context.getColor(R.color.common_color_FFF8EA)
            val unselectedBgColor = context.getColor(R.color.common_color_F6F6F6)
            usageAgreementButton?.apply {
                setTextColor(if (currentAgreementType == AgreementType.USAGE_AGREEMENT) selectedTextColor else unselectedTextColor)
                shapeDrawableBuilder.setSolidColor(if (currentAgreementType == AgreementType.USAGE_AGREEMENT) selectedBgColor else unselectedBgColor).intoBackground()
            }

            lotteryRulesButton?.apply {
                setTextColor(if (currentAgreementType == AgreementType.LOTTERY_RULES) selectedTextColor else unselectedTextColor)
                shapeDrawableBuilder.setSolidColor(if (currentAgreementType == AgreementType.LOTTERY_RULES) selectedBgColor else unselectedBgColor).intoBackground()
            }

            shippingAgreementButton?.apply {
                setTextColor(if (currentAgreementType == AgreementType.SHIPPING_AGREEMENT) selectedTextColor else unselectedTextColor)
                shapeDrawableBuilder.setSolidColor(if (currentAgreementType == AgreementType.SHIPPING_AGREEMENT) selectedBgColor else unselectedBgColor).intoBackground()
            }

        }

        private fun updateAgreementContent() {
            when (currentAgreementType) {
                AgreementType.USAGE_AGREEMENT -> {
                    getUsageAgreementContent()
                }

                AgreementType.LOTTERY_RULES -> {
                    getLotteryRulesContent()
                }

                AgreementType.SHIPPING_AGREEMENT -> {
                    getShippingAgreementContent()
                }
            }
        }

        private fun getUsageAgreementContent() {
            loadArticle("APP交易须知")
        }

        private fun getLotteryRulesContent() {
            loadArticle("APP发货须知")
        }

        private fun getShippingAgreementContent() {
            loadArticle("APP退换货须知")
        }

        fun setListener(listener: OnListener?) : Builder {
            this.listener = listener
            return this
        }

        /**
         * articleId is both the name sent in the request and the key read from the response map.
         */
        private fun loadArticle(articleId: String) {
            val requestType = currentAgreementType
            // The context is passed as the lifecycle owner only when it is one; otherwise null is
            // passed.
            EasyHttp.post(if (context is LifecycleOwner) context as LifecycleOwner else null)
                .api(ShowArticleStrApi().setName(articleId))
                .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean?>?> {
                    override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean?>?) {
                        // Drops stale replies. For example, if the user taps the usage tab and
                        // then the shipping tab before the first reply returns, requestType is
                        // USAGE_AGREEMENT while currentAgreementType is SHIPPING_AGREEMENT, so the
                        // usage text never overwrites the shipping one.
                        if (requestType != currentAgreementType) return
                        val bean = result?.data ?: return
                        // The data is read as a map keyed by article name; a missing key yields
                        // null and leaves the text unchanged.
                        val mapData = bean as HashMap<*, *>
                        val articleContent = mapData.get(articleId) as String?
                        articleContent?.let { content ->
                            if (content.isNotEmpty()) {
                                // API 24 and later take the explicit legacy mode flag; earlier
                                // versions only have the single-argument form.
                                val spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY)
                                } else {
                                    Html.fromHtml(content)
                                }
                                // Null or empty content skips this, so the previously shown
                                // article stays visible.
                                agreementContentTextView?.text = spanned
                            }
                        }
                    }

                    override fun onFail(throwable: Exception?) {
                        // Failures are only logged; the text view keeps what it showed before, and
                        // nothing retries.
                        Log.e("OrderCheckoutActivity", "发货须知内容加载失败", throwable)
                    }
                })
        }
    }

}
