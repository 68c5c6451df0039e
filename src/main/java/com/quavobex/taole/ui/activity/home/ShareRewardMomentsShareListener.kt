/*
 * Reports the outcome of the share started by the moments button on ShareRewardActivity. It
 * mirrors the friends listener: success, error and cancel each show a toast and write a log line,
 * and onStart is left to the interface's default.
 */
package com.quavobex.taole.ui.activity.home

import android.annotation.SuppressLint
import android.util.Log
import com.hjq.umeng.Platform
import com.hjq.umeng.UmengShare

/**
 * @describe: 分享朋友圈
 */
class ShareRewardMomentsShareListener(private val activity: ShareRewardActivity) : UmengShare.OnShareListener {

    @SuppressLint("LogNotTimber")
    override fun onStart(platform: Platform?) {
        super.onStart(platform)
    }

    @SuppressLint("LogNotTimber")
    override fun onSucceed(platform: Platform?) {
        activity.toast("分享成功")
        Log.d("NewHomeFragment", "微信小程序分享成功")
    }

    @SuppressLint("LogNotTimber")
    override fun onError(platform: Platform?, t: Throwable) {
        // A null message appears as the text null in the toast, because Kotlin string templates
        // render null that way.
        activity.toast("分享失败: ${t.message}")
        Log.e("NewHomeFragment", "微信小程序分享失败", t)
    }

    @SuppressLint("LogNotTimber")
    override fun onCancel(platform: Platform?) {
        activity.toast("分享取消")
        Log.d("NewHomeFragment", "微信小程序分享取消")
    }
}
