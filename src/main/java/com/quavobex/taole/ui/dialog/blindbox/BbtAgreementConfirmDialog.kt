/*
 * Shows a centered, cancelable dialog with three tab buttons, each of which selects one agreement
 * article. Choosing a tab recolors the buttons, fetches that article's HTML by name and renders it
 * into the content text view. The field currentAgreementType is shared by the recoloring, the
 * request dispatch and the response callback, which uses it to drop responses for a tab that is no
 * longer selected. The constructor wires all clicks and starts loading the first tab right away,
 * so a listener set later through setListener only sees button clicks. The close icon and cancel
 * button call onCancel, confirm calls onConfirm, and all three then dismiss.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.content.Context
import android.graphics.Color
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

/**
 * desc   : 协议确认弹窗
 */
class BbtAgreementConfirmDialog {

    /**
     * Both callbacks have empty default bodies, so a caller can override only the one it needs.
     */
    interface OnListener {
        fun onConfirm() {}
        fun onCancel() {}
    }

    /**
     * Each value maps to one button in updateButtonStates and one article name in
     * updateAgreementContent.
     */
    enum class AgreementType {
        USAGE_AGREEMENT,    // 爆爆桃使用协议
        LOTTERY_RULES,      // 爆爆桃抽赏规则
        SHIPPING_AGREEMENT  // 爆爆桃发货协议
    }

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        private var listener: OnListener? = null
        /**
         * Holds the tab whose article the text view should show; loadArticle compares against it
         * to discard stale responses.
         */
        private var currentAgreementType = AgreementType.USAGE_AGREEMENT

        /**
         * These views are lazy, so they are looked up on first use, which comes after
         * setContentView in init has set the layout.
         */
        private val usageAgreementButton by lazy { findViewById<ShapeButton>(R.id.btn_usage_agreement) }
        private val lotteryRulesButton by lazy { findViewById<ShapeButton>(R.id.btn_lottery_rules) }
        private val shippingAgreementButton by lazy { findViewById<ShapeButton>(R.id.btn_shipping_agreement) }
        private val agreementContentTextView by lazy { findViewById<ShapeTextView>(R.id.tv_agreement_content) }

        /**
         * setContentView must run before initDefaultState, because that call reads the lazily
         * found buttons and text view from this layout.
         */
        init {
            setContentView(R.layout.dialog_agreement_confirm)
            setAnimStyle(AnimAction.ANIM_SCALE)
            setGravity(Gravity.CENTER)
            setCancelable(true)
            
            // The listener is still null here, so the first article loads without any callback to
            // the caller.
            initClickListeners()
            initDefaultState()
        }

        private fun initClickListeners() {
            // 关闭按钮
            setOnClickListener(R.id.iv_close, object : BaseDialog.OnClickListener<View> {
                // The close icon behaves exactly like the bottom cancel button.
                override fun onClick(dialog: BaseDialog?, view: View) {
                    listener?.onCancel()
                    dismiss()
                }
            })

            // 协议切换按钮
            setOnClickListener(R.id.btn_usage_agreement, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog?, view: View) {
                    // Tapping the tab that is already selected still sends a new request for its
                    // article.
                    switchAgreementType(AgreementType.USAGE_AGREEMENT)
                }
            })

            setOnClickListener(R.id.btn_lottery_rules, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog?, view: View) {
                    switchAgreementType(AgreementType.LOTTERY_RULES)
                }
            })

            setOnClickListener(R.id.btn_shipping_agreement, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog?, view: View) {
                    switchAgreementType(AgreementType.SHIPPING_AGREEMENT)
                }
            })

            // 底部按钮
            setOnClickListener(R.id.btn_cancel, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog?, view: View) {
                    listener?.onCancel()
                    dismiss()
                }
            })

            setOnClickListener(R.id.btn_confirm, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog?, view: View) {
                    // The listener is notified before dismiss, so it runs while the dialog is
                    // still showing.
                    listener?.onConfirm()
                    dismiss()
                }
            })
        }

        private fun initDefaultState() {
            switchAgreementType(AgreementType.USAGE_AGREEMENT)
        }

        /**
         * The type is stored first, so both the button coloring and the stale-response check in
         * loadArticle see the new tab.
         */
        private fun switchAgreementType(type: AgreementType) {
            currentAgreementType = type
            updateButtonStates()
            updateAgreementContent()
        }

        /**
         * For example, with LOTTERY_RULES selected, the lottery button gets Color.WHITE text on
         * the FFC44E background, and the other two get R.color.white text on CBCBCB.
         */
        private fun updateButtonStates() {
            val selectedTextColor = Color.WHITE
            val selectedBgColor = context.getColor(R.color.common_color_FFC44E)
            val unselectedTextColor = context.getColor(R.color.white)
            val unselectedBgColor = context.getColor(R.color.common_color_CBCBCB)
            
            // 使用HJQ Shape的ShapeButton API设置背景
            usageAgreementButton?.let { button ->
                button.setTextColor(if (currentAgreementType == AgreementType.USAGE_AGREEMENT) selectedTextColor else unselectedTextColor)
                // Sets the solid color on the button's shape drawable, and intoBackground applies
                // it as the new background.
                button.shapeDrawableBuilder
                    .setSolidColor(if (currentAgreementType == AgreementType.USAGE_AGREEMENT) selectedBgColor else unselectedBgColor)
                    .intoBackground()
            }
            lotteryRulesButton?.let { button ->
                button.setTextColor(if (currentAgreementType == AgreementType.LOTTERY_RULES) selectedTextColor else unselectedTextColor)
                button.shapeDrawableBuilder
                    .setSolidColor(if (currentAgreementType == AgreementType.LOTTERY_RULES) selectedBgColor else unselectedBgColor)
                    .intoBackground()
            }
            shippingAgreementButton?.let { button ->
                button.setTextColor(if (currentAgreementType == AgreementType.SHIPPING_AGREEMENT) selectedTextColor else unselectedTextColor)
                button.shapeDrawableBuilder
                    .setSolidColor(if (currentAgreementType == AgreementType.SHIPPING_AGREEMENT) selectedBgColor else unselectedBgColor)
                    .intoBackground()
            }
        }

        /**
         * The when covers every enum value, so adding a type means adding a branch here and a
         * button in updateButtonStates.
         */
        private fun updateAgreementContent() {
            // 根据不同的协议类型调用相应的接口
            when (currentAgreementType) {
                AgreementType.USAGE_AGREEMENT -> getUsageAgreementContent()
                AgreementType.LOTTERY_RULES -> getLotteryRulesContent()
                AgreementType.SHIPPING_AGREEMENT -> getShippingAgreementContent()
            }
        }

        private fun getUsageAgreementContent() {
            // 爆爆桃使用协议
            loadArticle("爆爆桃使用协议")
        }

        private fun getLotteryRulesContent() {
            // 爆爆桃抽赏规则
            loadArticle("爆爆桃抽赏规则")
        }

        private fun getShippingAgreementContent() {
            // 爆爆桃发货协议
            loadArticle("爆爆桃发货协议")
        }

        /**
         * Returns the builder so it can be chained with the other builder calls.
         */
        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }

        /**
         * 加载文章内容
         */
        private fun loadArticle(name: String) {
            // Records the tab at request time. If the user taps lottery rules and then shipping
            // before the first reply arrives, that reply carries LOTTERY_RULES and is dropped
            // instead of overwriting the shipping text.
            val requestType = currentAgreementType
            EasyHttp.post(context as? LifecycleOwner)
                .api(ShowArticleStrApi().setName(name))
                .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                    override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                        // 仅显示当前选中标签对应的内容
                        if (requestType != currentAgreementType) return
                        val data = result?.getData()
                        // The result map is read with the same name that was sent. If the entry is
                        // missing or empty, the text view keeps whatever it showed before, which
                        // may be another tab's article.
                        val content = data?.get(name)
                        if (!content.isNullOrEmpty()) {
                            // On API 24 and above, the flags overload is used; older devices fall
                            // back to the single-argument form.
                            val spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY)
                            } else {
                                @Suppress("DEPRECATION")
                                Html.fromHtml(content)
                            }
                            agreementContentTextView?.text = spanned
                        }
                    }

                    // On failure, the error is only logged, and the text view keeps its previous
                    // content.
                    override fun onFail(e: Exception?) {
                        Log.e("OrderCheckoutActivity", "发货须知内容加载失败", e)
                    }
                })
        }
    }
}
