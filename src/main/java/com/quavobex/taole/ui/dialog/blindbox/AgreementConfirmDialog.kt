/*
 * Shows a dialog with three server-loaded blind box agreement texts, tab-like buttons to switch
 * between them, and cancel and confirm buttons that report to an optional listener. The Builder's
 * init inflates the layout, binds the clicks and selects the usage agreement, so the first request
 * is sent while the dialog is being built. Each switch records the selected type, recolours the
 * three buttons and posts a request by article name. A response is applied only if the same type
 * is still selected when it arrives. Listener callbacks run before dismiss.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.Html
import android.text.Spanned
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
import java.util.HashMap

/**
 * 协议确认弹窗
 */
class AgreementConfirmDialog {

    /**
     * 弹窗监听器
     */
    interface OnListener {
        /**
         * 确认了解协议内容
         */
        fun onConfirm() {}

        /**
         * 取消
         */
        fun onCancel() {}
    }

    /**
     * 协议类型枚举
     */
    enum class AgreementType {
        /**
         * Each constant is turned by updateAgreementContent into the article name that is sent to
         * the server and then used as the lookup key in the response.
         */
        USAGE_AGREEMENT,    // APP盲盒使用协议
        LOTTERY_RULES,      // APP盲盒抽赏规则
        SHIPPING_AGREEMENT  // APP盲盒发货协议
    }

    /**
     * The views are looked up lazily and are nullable, so every update skips any view that the
     * inflated layout lacks.
     */
    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {
        // 控件
        private val usageAgreementButton: ShapeButton? by lazy { findViewById<ShapeButton>(R.id.btn_usage_agreement) }
        private val lotteryRulesButton: ShapeButton? by lazy { findViewById<ShapeButton>(R.id.btn_lottery_rules) }
        private val shippingAgreementButton: ShapeButton? by lazy { findViewById<ShapeButton>(R.id.btn_shipping_agreement) }
        private val agreementContentTextView: ShapeTextView? by lazy { findViewById<ShapeTextView>(R.id.tv_agreement_content) }

        // 监听器
        private var listener: OnListener? = null

        // 当前选中的协议类型
        private var currentAgreementType = AgreementType.USAGE_AGREEMENT

        /**
         * setContentView must run first, because the lazy findViewById lookups and the click
         * bindings below both depend on the inflated layout.
         */
        init {
            // 设置布局文件
            setContentView(R.layout.dialog_agreement_confirm)
            // 设置动画
            setAnimStyle(AnimAction.ANIM_SCALE)
            // 设置位置
            setGravity(Gravity.CENTER)
            // 设置可取消
            setCancelable(true)

            // 初始化点击事件
            initClickListeners()

            // 初始化默认状态
            initDefaultState()
        }

        private fun initClickListeners() {
            // 关闭按钮
            setOnClickListener(R.id.iv_close, object : BaseDialog.OnClickListener<View> {
                // The close icon and the cancel button behave the same way: they notify onCancel
                // and then dismiss.
                override fun onClick(dialog: BaseDialog?, view: View) {
                    listener?.onCancel()
                    dismiss()
                }
            })

            // APP盲盒使用协议按钮
            setOnClickListener(R.id.btn_usage_agreement, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog?, view: View) {
                    switchAgreementType(AgreementType.USAGE_AGREEMENT)
                }
            })

            // APP盲盒抽赏规则按钮
            setOnClickListener(R.id.btn_lottery_rules, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog?, view: View) {
                    switchAgreementType(AgreementType.LOTTERY_RULES)
                }
            })

            // APP盲盒发货协议按钮
            setOnClickListener(R.id.btn_shipping_agreement, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog?, view: View) {
                    switchAgreementType(AgreementType.SHIPPING_AGREEMENT)
                }
            })

            // 取消按钮
            setOnClickListener(R.id.btn_cancel, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog?, view: View) {
                    listener?.onCancel()
                    dismiss()
                }
            })

            // 确认了解协议内容按钮
            setOnClickListener(R.id.btn_confirm, object : BaseDialog.OnClickListener<View> {
                override fun onClick(dialog: BaseDialog?, view: View) {
                    // Confirm only notifies and closes; it does not check which agreement was
                    // viewed or whether its content loaded.
                    listener?.onConfirm()
                    dismiss()
                }
            })
        }

        private fun initDefaultState() {
            // 默认选择APP盲盒使用协议
            switchAgreementType(AgreementType.USAGE_AGREEMENT)
        }

        /**
         * Choosing the type that is already selected still recolours the buttons and sends a fresh
         * request.
         */
        private fun switchAgreementType(agreementType: AgreementType) {
            currentAgreementType = agreementType

            // 更新按钮状态
            updateButtonStates()

            // 更新协议内容
            updateAgreementContent()
        }

        /**
         * The text is white whether or not a button is selected, so only the background marks the
         * choice; with LOTTERY_RULES selected, that button turns yellow and the other two turn
         * grey.
         */
        private fun updateButtonStates() {
            // 定义颜色
            val yellowColor = context.getColor(R.color.common_color_FFC44E) // 黄色（选中状态）
            val whiteColor = context.getColor(R.color.white)            // 白色文字
            val greyColor = context.getColor(R.color.common_color_CBCBCB) // 灰色（未选中状态）

            // 更新使用协议按钮
            usageAgreementButton?.apply {
                setTextColor(if (currentAgreementType == AgreementType.USAGE_AGREEMENT) Color.WHITE else whiteColor)
                shapeDrawableBuilder
                    .setSolidColor(if (currentAgreementType == AgreementType.USAGE_AGREEMENT) yellowColor else greyColor)
                    .intoBackground()
            }

            // 更新抽赏规则按钮
            lotteryRulesButton?.apply {
                setTextColor(if (currentAgreementType == AgreementType.LOTTERY_RULES) Color.WHITE else whiteColor)
                shapeDrawableBuilder
                    .setSolidColor(if (currentAgreementType == AgreementType.LOTTERY_RULES) yellowColor else greyColor)
                    .intoBackground()
            }

            // 更新发货协议按钮
            shippingAgreementButton?.apply {
                setTextColor(if (currentAgreementType == AgreementType.SHIPPING_AGREEMENT) Color.WHITE else whiteColor)
                shapeDrawableBuilder
                    .setSolidColor(if (currentAgreementType == AgreementType.SHIPPING_AGREEMENT) yellowColor else greyColor)
                    .intoBackground()
            }
        }

        /**
         * A new AgreementType constant needs its own branch here and its own article name, or no
         * content is requested for it.
         */
        private fun updateAgreementContent() {
            when (currentAgreementType) {
                AgreementType.USAGE_AGREEMENT -> {
                    // APP盲盒使用协议
                    getUsageAgreementContent()
                }
                AgreementType.LOTTERY_RULES -> {
                    // APP盲盒抽赏规则
                    getLotteryRulesContent()
                }
                AgreementType.SHIPPING_AGREEMENT -> {
                    // APP盲盒发货协议
                    getShippingAgreementContent()
                }
            }
        }

        private fun getUsageAgreementContent() {
            // APP盲盒使用协议
            loadArticle("APP盲盒使用协议")

        }

        private fun getLotteryRulesContent() {
            // APP盲盒抽赏规则
            loadArticle("APP盲盒抽赏规则")
        }

        private fun getShippingAgreementContent() {
            // APP盲盒发货协议
            loadArticle("APP盲盒发货协议")
        }

        /**
         * Returns the builder so calls can be chained; passing null removes the listener, which
         * leaves cancel and confirm as plain dismiss actions.
         */
        fun setListener(listener: OnListener?) = apply {
            this.listener = listener
        }

        /**
         * articleId is an article name, not a numeric id: it is passed to setName and then used as
         * the map key when the response is read.
         */
        private fun loadArticle(articleId:String) {
            val tag:String = "OrderCheckoutActivity"
            // This captures the type selected when the request is sent, so that a slow response
            // can be matched against the current selection.
            val requestType = currentAgreementType
            EasyHttp.post(context as? LifecycleOwner)
                .api(ShowArticleStrApi().setName(articleId))
                .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean?>> {
                    override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean?>?) {
                        // A null result or null data leaves the text that is already shown
                        // unchanged.
                        val data = result?.data ?: return
                        // This drops stale responses: if the user taps lottery rules and then
                        // shipping, and the lottery reply arrives last, LOTTERY_RULES does not
                        // match SHIPPING_AGREEMENT and the reply is ignored.
                        if (requestType != currentAgreementType) return
                        // 根据 name 字段获取对应的 content
                        val contentText = (data as HashMap<String, String>).get(articleId) ?: ""

                        // If the content is empty, the previous article's text stays visible
                        // rather than being cleared.
                        if (contentText.isNullOrEmpty()) {
                            return
                        }

                        // 将HTML转换为Spanned并显示
                        val htmlContent: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Html.fromHtml(contentText, Html.FROM_HTML_MODE_LEGACY)
                        } else {
                            Html.fromHtml(contentText)
                        }

                        // 设置到文本视图
                        agreementContentTextView?.text = htmlContent

                    }

                    // A failure is only logged: no listener is notified, there is no retry, and
                    // the content view keeps its current text.
                    override fun onFail(throwable: Exception?) {
                        Log.e(tag, "发货须知内容加载失败", throwable)
                    }
                })
        }

    }
}
