/*
 * Shows a centered, scale-animated dialog with a ranking message, a close icon and a
 * customer-service icon. The customer-service icon opens a WeChat customer-service chat through
 * the OpenSDK when the installed WeChat supports it, and otherwise opens CustomerServiceDialog
 * instead.
 */
package com.quavobex.taole.ui.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick

/**
 * 排行榜提示对话框（含联系客服入口）
 */
class RankingListMsgDialog {

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        private val tvRankingListMsgInfo: TextView? by lazy { findViewById(R.id.tv_ranking_list_msg_info) }
        private val tvCustomerService: AppCompatImageView? by lazy { findViewById(R.id.tv_customer_service) }
        private val closeView: ImageView? by lazy { findViewById(R.id.iv_close) }

        init {
            setContentView(R.layout.ranking_list_msg_dialog)
            setAnimStyle(AnimAction.ANIM_SCALE)
            setGravity(Gravity.CENTER)
            // Registering both views sends their taps to onClick below, which tells them apart by
            // view reference.
            setOnClickListener(tvCustomerService, closeView)
        }

        /**
         * This can be called after construction, because the lazy lookup resolves against the
         * content view set in init.
         */
        fun setRankingListMsgInfo(ranking_list_msg_info: CharSequence?): Builder {
            // A null argument is shown as empty text.
            tvRankingListMsgInfo?.text = ranking_list_msg_info ?: ""
            return this
        }

        @SingleClick
        override fun onClick(v: View) {
            when(v) {
               tvCustomerService -> {
                   // A new IWXAPI is created on every tap of this icon.
                   val api: IWXAPI = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID")
                   // 判断微信版本是否支持打开企业微信客服会话
                   if (api.wxAppSupportAPI >= 671090490) {
                       val req = WXOpenCustomerServiceChat.Req()
                       req.corpId = "YOUR_CORP_ID";
                       req.url = "https://work.weixin.qq.com/kfid/YOUR_KF_ID";
                       api.sendReq(req)
                   } else {
                       // 微信版本不支持客服会话时，显示客服弹窗
                       CustomerServiceDialog.Builder(context)
                           .show()
                   }

               }
               closeView -> {
                   dismiss()
               }
            }
        }
    }

}
