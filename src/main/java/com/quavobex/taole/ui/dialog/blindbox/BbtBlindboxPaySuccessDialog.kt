/*
 * Builds a centered, cancelable pay-success dialog that plays a background GIF from the app assets
 * once and reveals a success image one second later. The constructor sets the layout, wires the
 * close button and runs the UI setup, so the GIF load and the one-second timer start when the
 * Builder is created, not when the dialog is shown. The box count shows x1 until setBoxNum
 * supplies a value. The OnListener hears of a close-button tap before the dialog dismisses. One
 * main-looper Handler holds the pending reveal, and dismiss clears it.
 */
package com.quavobex.taole.ui.dialog.blindbox

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.quavobex.taole.R
import com.quavobex.taole.http.glide.GlideApp

/**
 * 支付成功弹窗 Dialog
 */
class BbtBlindboxPaySuccessDialog {

    class Builder(context: Context) : BaseDialog.Builder<Builder?>(context) {

        companion object {
            private const val TAG = "BbtBlindboxPaySuccessDialog"
            // 成功图标延迟显示时间（毫秒）
            private const val SUCCESS_ICON_DELAY = 1000L
        }

        /**
         * The view lookups are lazy, so they resolve on first use, which is after init has set the
         * content view.
         */
        private val closeImageView: ImageView? by lazy { findViewById(R.id.iv_close) }
        private val tvNum: TextView? by lazy { findViewById(R.id.tv_num) }
        private val bbtBlindboxPaySuccess: ImageView? by lazy { findViewById(R.id.bbt_blindbox_pay_success) }
        private val bbtBlindboxPaySuccessGif: ImageView? by lazy { findViewById(R.id.bbt_blindbox_pay_success_gif) }

        private var listener: OnListener? = null
        private var boxNum: String? = null

        // 创建Handler保证在主线程执行
        private val handler = Handler(Looper.getMainLooper())
        
        /**
         * setContentView must stay first, because initUIState below reads the lazy views.
         */
        init {
            setContentView(R.layout.bbt_blindbox_pay_success_dialog)
            // 设置动画样式为缩放
            setAnimStyle(AnimAction.ANIM_SCALE)
            // 设置对话框位置为中间
            setGravity(Gravity.CENTER)
            // 可以点击外部取消
            setCancelable(true)
            
            // 设置关闭按钮点击事件
            setOnClickListener(R.id.iv_close) { dialog, _ ->
                listener?.onClose(dialog)
                // The listener is called before dismiss, so it still gets the open dialog.
                dismiss()
            }
            
            // 初始化UI状态
            initUIState()
        }

        /**
         * 初始化UI状态
         */
        private fun initUIState() {
            // 初始时隐藏成功图标
            bbtBlindboxPaySuccess?.visibility = View.INVISIBLE
            
            // 确保成功图标在最顶层
            bbtBlindboxPaySuccess?.bringToFront()
            
            // boxNum is still null here, so the count first reads x1.
            updateBoxNumDisplay()
            
            // 启动背景动画
            startBackgroundAnimation()
            
            // 使用Handler在主线程延迟执行
            handler.postDelayed({
                // Runs once after SUCCESS_ICON_DELAY, 1000 ms, unless dismiss has already removed
                // it from the handler.
                showSuccessIcon()
            }, SUCCESS_ICON_DELAY)
        }

        /**
         * 启动背景动画
         */
        private fun startBackgroundAnimation() {
            val bgGif = bbtBlindboxPaySuccessGif
            bgGif?.apply {
                // 使用Glide加载GIF
                GlideApp.with(this@Builder.context)
                    .asGif()
                    .load("file:///android_asset/bbt_box_result_bg.gif")
                    .listener(object : RequestListener<GifDrawable> {
                        // Returning false from either callback leaves Glide to finish its normal
                        // handling, so the drawable is still set into the ImageView.
                        override fun onResourceReady(
                            resource: GifDrawable, 
                            model: Any, 
                            target: Target<GifDrawable>?,
                            dataSource: DataSource, 
                            isFirstResource: Boolean
                        ): Boolean {
                            // 当GifDrawable加载完成后，设置循环次数为1（只播放一次）
                            resource?.apply {
                                // A loop count of 1 makes the background animation stop after a
                                // single play instead of repeating.
                                setLoopCount(1)
                                Log.d("ddddd", "GIF设置为只播放一次")
                            }
                            return false
                        }
                        
                        override fun onLoadFailed(
                            e: GlideException?, 
                            model: Any?, 
                            target: Target<GifDrawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            return false
                        }
                    }).into(this)
            }
        }

        /**
         * 显示成功图标（延迟显示）
         */
        private fun showSuccessIcon() {
            Log.d("ddddd", "showSuccessIcon被调用")
            bbtBlindboxPaySuccess?.apply {
                Log.d("ddddd", "成功图标不为空，准备显示")
                // 先移到最顶层
                bringToFront()
                
                // 设置为可见
                visibility = View.VISIBLE
                // Alpha is set together with visibility, so the icon is fully opaque when it
                // appears.
                alpha = 1.0f
                
                Log.d("ddddd", "成功图标已设置为可见")
            } ?: run {
                Log.d("ddddd", "成功图标为空！")
            }
        }

        /**
         * 设置盲盒数量
         */
        fun setBoxNum(boxNum: String?): Builder {
            this.boxNum = boxNum
            // Redraws the count at once, because the view may already hold the x1 default from
            // construction.
            updateBoxNumDisplay()
            return this
        }

        /**
         * 更新盲盒数量显示
         */
        private fun updateBoxNumDisplay() {
            // Null or empty gives "x1", and "3" gives "x3". The value is used as given, with no
            // check that it is a number.
            tvNum?.text = if (boxNum.isNullOrEmpty()) "x1" else "x$boxNum"
        }

        /**
         * 设置监听器
         */
        fun setListener(listener: OnListener): Builder {
            // Only one listener is kept, so a later call replaces the earlier one.
            this.listener = listener
            return this
        }
        
        /**
         * 重写dismiss方法，确保在对话框关闭时清除Handler消息
         */
        override fun dismiss() {
            // A null token removes every pending callback on this handler, so the delayed reveal
            // cannot run after the dialog closes.
            handler.removeCallbacksAndMessages(null)
            super.dismiss()
        }
    }

    /**
     * The dialog is passed in so the receiver can act on it before the close finishes.
     */
    interface OnListener {
        fun onClose(dialog: BaseDialog)
    }
}
