/*
 * Shows the prize announcement for one blind-box user message. startWithMsgId puts the message id
 * in the intent, initData reads it back, and loadMsgDetail posts it as an Int to
 * GetUserMsgDetailApi. On success the template, commodity name, blind-box image URL and order id
 * go to setUIData, which fills the tip text, the rounded prize image and the name. On failure
 * setUIData gets all nulls. The button opens HomeActivity on BackpackFragment and closes this
 * screen, falling back to plain HomeActivity if that call throws.
 */
package com.quavobex.taole.ui.activity.blindbox

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.shape.view.ShapeButton
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.http.api.message.GetUserMsgDetailApi
import com.quavobex.taole.http.glide.GlideApp
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.activity.HomeActivity
import com.quavobex.taole.ui.fragment.BackpackFragment

class BindBoxMsgPrizeAnnouncementActivity : AppActivity() {
    
    companion object {
        /**
         * Key that startWithMsgId writes and initData reads, so both must use this same constant.
         */
        private const val EXTRA_USER_MSG_ID = "extra_user_msg_id"
        
        fun startWithMsgId(context: Context, userMsgId: String) {
            val intent = Intent(context, BindBoxMsgPrizeAnnouncementActivity::class.java)
            intent.putExtra(EXTRA_USER_MSG_ID, userMsgId)
            context.startActivity(intent)
        }
    }

    /**
     * Lazy lookups run findViewById on first use, after the layout from getLayoutId is set. A
     * missing view gives null, so the ?. calls below skip it.
     */
    private val tvTopContentTips: TextView? by lazy { findViewById(R.id.tv_top_contnet_tips) }
    private val imgBoxImgPath: ImageView? by lazy { findViewById(R.id.img_box_img_path) }
    private val tvBoxName: TextView? by lazy { findViewById(R.id.tv_box_name) }
    private val btnGoToBag: ShapeButton? by lazy { findViewById(R.id.btn_go_to_bag) }

    override fun getLayoutId(): Int = R.layout.activity_bind_box_msg_prize_announcement

    override fun initView() {
        initClickListeners()
    }

    override fun initData() {
        Log.d("ddddd", "初始化盲盒中奖公告数据")
        
        val userMsgId = intent.getStringExtra(EXTRA_USER_MSG_ID)
        // With a missing or empty id no request is sent, and the views keep their layout defaults.
        if (!userMsgId.isNullOrEmpty()) {
            Log.d("ddddd", "通过消息ID获取详情: $userMsgId")
            loadMsgDetail(userMsgId.toInt())
        }
    }

    /**
     * 加载消息详情
     */
    private fun loadMsgDetail(userMsgId: Int) {
        EasyHttp.post(this)
            .api(GetUserMsgDetailApi().setUserMsgId(userMsgId))
            .request(object : OnHttpListener<HttpData<GetUserMsgDetailApi.Bean>> {
                override fun onSucceed(result: HttpData<GetUserMsgDetailApi.Bean>?) {
                    Log.d("ddddd", "获取消息详情成功")
                    // If the result or its data is null, no view is updated.
                    result?.data?.let { response ->
                        val template = response.message?.template
                        val prizeName = response.param?.commodityName
                        val prizeUrl = response.param?.skuBlindBoxImgUrl
                        val orderId = response.message?.orderId
                        
                        Log.d("ddddd", "解析到的数据 - template: $template, prizeName: $prizeName, prizeUrl: $prizeUrl, orderId: $orderId")
                        setUIData(template, prizeName, prizeUrl, orderId)
                    }
                }

                override fun onFail(e: Exception?) {
                    Log.e("ddddd", "获取消息详情失败: ${e?.message}")
                    // With all nulls, the template and image steps are skipped and only the name
                    // is reset to an empty string.
                    setUIData(null, null, null, null)
                }
            })
    }


    private fun setUIData(template: String?, prizeName: String?, prizeUrl: String?, orderId: String?) {
        // 设置顶部提示文案
        if (!template.isNullOrEmpty()) {
            // An empty template leaves whatever text the tip view already shows.
            tvTopContentTips?.text = template
        }

        // 设置奖品图片
        if (!prizeUrl.isNullOrEmpty()) {
            GlideApp.with(this)
                .load(prizeUrl)
                .transform(MultiTransformation(RoundedCorners(resources.getDimension(com.hjq.base.R.dimen.dp_10).toInt())))
                .into(imgBoxImgPath!!)
        }

        // 设置盒子名称
        tvBoxName?.text = prizeName ?: ""

    }


    @SingleClick
    private fun initClickListeners() {
        btnGoToBag?.setOnClickListener {
            Log.d("ddddd", "点击去背包按钮")
            goToBag()
        }
    }

    /**
     * 跳转到背包页面
     */
    @SingleClick
    private fun goToBag() {
        Log.d("ddddd", "准备跳转到背包页面")
        try {
            // 跳转到首页的背包Fragment
            HomeActivity.start(this, BackpackFragment::class.java)
            // finish runs on every branch, so pressing the button closes this screen even when
            // both navigation attempts throw.
            finish()
        } catch (e: Exception) {
            Log.e("ddddd", "跳转到背包页面失败: ${e.message}")
            // 如果直接跳转失败，尝试跳转到首页
            try {
                // Fallback without a target fragment, used only after the backpack navigation has
                // thrown.
                HomeActivity.start(this)
                finish()
            } catch (e2: Exception) {
                Log.e("ddddd", "跳转到首页也失败: ${e2.message}")
                finish()
            }
        }
    }
}
