/*
 * Shows a share dialog with a grid of platform choices, WeChat and Moments, and passes taps to a
 * click listener. The init block builds the item list, binds it through ShareAdapter to the
 * RecyclerView, and creates a ShareAction that the setShare methods fill with text or media.
 * onItemClick reads the tapped item's platform. For WeChat or Moments in a package whose name ends
 * in ".debug", it stops with a toast. Otherwise it calls the matching OnShareClickListener method
 * and dismisses. Only when an item has no platform does it fall back to the ShareAction content
 * and copy its media URL.
 */
package com.quavobex.taole.ui.dialog

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.base.BaseAdapter
import com.hjq.base.BaseDialog
import com.hjq.toast.ToastUtils
import com.hjq.umeng.Platform
import com.hjq.umeng.UmengShare
import com.umeng.socialize.ShareAction
import com.umeng.socialize.media.UMEmoji
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMMin
import com.umeng.socialize.media.UMQQMini
import com.umeng.socialize.media.UMVideo
import com.umeng.socialize.media.UMWeb
import com.umeng.socialize.media.UMusic
import com.quavobex.taole.R
import com.quavobex.taole.app.AppAdapter

class ShareDialog {

    /**
     * The Builder is its own item click listener for the adapter, which is why init passes this to
     * setOnItemClickListener.
     */
    class Builder(activity: Activity) : BaseDialog.Builder<Builder?>(activity),
        BaseAdapter.OnItemClickListener {
        private val imgClose: ImageView? by lazy { findViewById(R.id.img_close) }
        private val recyclerView: RecyclerView? by lazy { findViewById(R.id.rv_share_list) }

        /**
         * The adapter and the share action are set once in init and reused for every setter call
         * and every tap.
         */
        private val adapter: ShareAdapter
        private val shareAction: ShareAction
        private var listener: UmengShare.OnShareListener? = null
        private var shareClickListener: OnShareClickListener? = null

        init {
            setContentView(R.layout.share_dialog)


            val shareList: MutableList<ShareBean> = ArrayList()
            // Each entry pairs an icon, a label and a platform; the !! calls make a missing
            // drawable or string throw while the dialog is being built.
            shareList.add(
                ShareBean(
                    getDrawable(R.drawable.new_share_wechat_ic)!!, getString(R.string.share_platform_wechat)!!,
                    Platform.WECHAT
                )
            )
            shareList.add(
                ShareBean(
                    getDrawable(R.drawable.new_share_moment_ic)!!, getString(R.string.share_platform_moment)!!,
                    Platform.CIRCLE
                )
            )
            // 添加到适配器中
            adapter = ShareAdapter(activity)
            adapter.setData(shareList)
            adapter.setOnItemClickListener(this)
            // Five spans with two items puts both items in the first two of five columns on a
            // single row.
            recyclerView?.setLayoutManager(GridLayoutManager(activity, 5))
            recyclerView?.setAdapter(adapter)

            // Each setter below adds its content to this one ShareAction, which is bound to the
            // same activity.
            shareAction = ShareAction(activity)
            imgClose?.setOnClickListener {
                dismiss()
            }
        }

        /**
         * 设置分享链接
         */
        fun setShareLink(content: UMWeb?): Builder {
            // The setters return the Builder, so they can be chained with setListener and
            // setShareClickListener.
            shareAction.withMedia(content)
            refreshShareOptions()
            return this
        }

        /**
         * 设置分享图片
         */
        fun setShareImage(content: UMImage?): Builder {
            shareAction.withMedia(content)
            refreshShareOptions()
            return this
        }

        /**
         * 设置分享文本
         */
        fun setShareText(content: String?): Builder {
            shareAction.withText(content)
            refreshShareOptions()
            return this
        }

        /**
         * 设置分享音频
         */
        fun setShareMusic(content: UMusic?): Builder {
            shareAction.withMedia(content)
            refreshShareOptions()
            return this
        }

        /**
         * 设置分享视频
         */
        fun setShareVideo(content: UMVideo?): Builder {
            shareAction.withMedia(content)
            refreshShareOptions()
            return this
        }

        /**
         * 设置分享表情
         */
        fun setShareEmoji(content: UMEmoji?): Builder {
            shareAction.withMedia(content)
            refreshShareOptions()
            return this
        }

        /**
         * 设置分享小程序
         */
        fun setShareMin(content: UMMin?): Builder {
            shareAction.withMedia(content)
            refreshShareOptions()
            return this
        }
        /**
         * An overload for the QQ mini-program type; it stores its content the same way as the
         * UMMin version.
         */
        fun setShareMin(content: UMQQMini?): Builder {
            shareAction.withMedia(content)
            refreshShareOptions()
            return this
        }
        fun setListener(listener: UmengShare.OnShareListener?): Builder {
            this.listener = listener
            return this
        }

        /**
         * This listener, not the ShareAction, handles the WeChat and Moments taps in onItemClick.
         */
        fun setShareClickListener(listener: OnShareClickListener?): Builder {
            shareClickListener = listener
            return this
        }

        private fun refreshShareOptions() {
        }

        override fun onItemClick(view: RecyclerView?, itemView: View?, position: Int) {
            val platform = adapter.getItem(position).sharePlatform
            if (platform != null) {
                val versionTypeName: String = getContext().getPackageName()
                // The check uses the app's package name. A build whose id ends in ".debug" shows
                // the toast and returns without dismissing, so the dialog stays open.
                if (versionTypeName.endsWith(".debug") && (platform == Platform.WECHAT || platform == Platform.CIRCLE)) {
                    ToastUtils.show("当前 buildType 不支持进行微信分享")
                    return
                }
                // For these two platforms the dialog makes no share call of its own; it only calls
                // the listener, which may be null.
                when (platform) {
                    Platform.WECHAT -> {
                        shareClickListener?.onWeChatClick()
                    }

                    Platform.CIRCLE -> {
                        shareClickListener?.onMomentsClick()
                    }

                    else -> {

                    }
                }
            } else if (shareAction.getShareContent().getShareType() == 16) {
                // 无平台时复制分享链接
                val clipboardManager = getSystemService(
                    ClipboardManager::class.java
                )
                // The clipboard gets the URL of the media set on the ShareAction. This happens
                // only when the tapped item has no platform and the content's share type equals
                // 16.
                clipboardManager.setPrimaryClip(
                    ClipData.newPlainText("url", shareAction.getShareContent().mMedia.toUrl())
                )
                ToastUtils.show(R.string.share_platform_copy_hint)
            }
            // Every path except the debug check ends here: a platform with no branch, and a null
            // platform with another share type, also dismiss.
            dismiss()
        }
    }

    interface OnShareClickListener {
        fun onWeChatClick()
        fun onMomentsClick()
    }

    /**
     * 分享平台实体
     */
    class ShareBean(
        val shareIcon: Drawable, val shareName: String, val sharePlatform: Platform?
    )

    /**
     * 分享平台适配器
     */
    internal class ShareAdapter(context: Context) :
        AppAdapter<ShareBean>(context) {
        /**
         * Each row gets a new ViewHolder built from share_item; viewType is not used.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder()
        }

        inner class ViewHolder : AppViewHolder(R.layout.share_item) {
            private val imageView: ImageView? by lazy { findViewById(R.id.iv_share_image) }
            private val textView: TextView? by lazy { findViewById(R.id.tv_share_text) }

            /**
             * Binding copies only the item's icon and label; the platform stays in the data and is
             * read by onItemClick.
             */
            override fun onBindView(position: Int) {
                val item = getItem(position)
                imageView?.setImageDrawable(item.shareIcon)
                textView?.text = item.shareName
            }
        }
    }
}
