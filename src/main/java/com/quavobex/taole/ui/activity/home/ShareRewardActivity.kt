/*
 * Screen for the share-reward feature. It opens the invitation record dialog and shares a web page
 * to two platforms through UmengClient. The two share buttons build identical UMWeb content, with
 * the app name as title and description and the launcher icon as thumbnail. They differ only in
 * the Platform constant and in the listener that reports the outcome. Views are looked up lazily,
 * so each is resolved on first access in initView, after the layout is set.
 */
package com.quavobex.taole.ui.activity.home

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.ImageView
import com.hjq.umeng.Platform
import com.hjq.umeng.UmengClient
import com.umeng.socialize.ShareAction
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.quavobex.taole.R
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.ext.setOnSingleClickListener
import com.quavobex.taole.ui.dialog.home.ShareRewardInvitationRecordDialog

/**
 * @describe: 分享有奖页面
 */
class ShareRewardActivity : AppActivity() {

    companion object {

        /**
         * Launches this screen with no extras, since the page reads no input.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, ShareRewardActivity::class.java))
        }
    }

    /** 分享有奖 - 邀请记录 */
    private val imgShareRewardInvitationRecord: ImageView? by lazy { findViewById(R.id.img_share_reward_invitation_record) }

    /** 分享有奖 - 分享到微信好友 */
    private val imgFriends: ImageView? by lazy { findViewById(R.id.iv_friends) }

    /** 分享有奖 - 分享到朋友圈 */
    private val imgWechatMoments: ImageView? by lazy { findViewById(R.id.iv_wechat_moments) }

    override fun getLayoutId(): Int = R.layout.activity_share_reward

    override fun initView() {

        // 分享有奖 - 邀请记录
        imgShareRewardInvitationRecord?.setOnSingleClickListener {
            // 显示邀请记录弹窗
            ShareRewardInvitationRecordDialog.Builder(this).show()
        }

        // 分享到微信好友
        imgFriends?.setOnSingleClickListener {
            Log.d("NewHomeFragment", "点击分享微信小程序")
            // The content is rebuilt on every click and wrapped in a ShareAction. The share result
            // goes to ShareRewardFriendsShareListener, not to a callback on this activity.
            val web = UMWeb("https://www.share-home.example/app_home/")
            web.setTitle(getString(R.string.app_name))
            web.setThumb(UMImage(this, R.mipmap.launcher_ic))  // 缩略图
            web.setDescription(getString(R.string.app_name))
            val action = ShareAction(this)
            action.withMedia(web)
            UmengClient.share(this, Platform.WECHAT, action, ShareRewardFriendsShareListener(this))
        }

        // 分享到朋友圈
        imgWechatMoments?.setOnSingleClickListener {
            Log.d("NewHomeFragment", "点击分享微信小程序")
            val web = UMWeb("https://www.share-home.example/app_home/")
            web.setTitle(getString(R.string.app_name))
            web.setThumb(UMImage(this, R.mipmap.launcher_ic))  // 缩略图
            web.setDescription(getString(R.string.app_name))
            val action = ShareAction(this)
            action.withMedia(web)
            // Same content as the friends button; only Platform.CIRCLE and
            // ShareRewardMomentsShareListener differ.
            UmengClient.share(this, Platform.CIRCLE, action, ShareRewardMomentsShareListener(this))
        }
    }

    /**
     * Nothing is loaded here; the page has no data to fetch.
     */
    override fun initData() {

    }

}
