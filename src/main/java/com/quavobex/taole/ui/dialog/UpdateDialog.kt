/*
 * Builds the update prompt: the setters store the version name, log, download URL and force flag
 * in the builder, and the name and log are rendered together into one text view whenever either
 * changes. Pressing update hands the URL to an ACTION_VIEW intent and, unless the update is
 * forced, dismisses the dialog; the close views dismiss it directly. The setters can be called in
 * any order, because each one updates the views it touches at once.
 */
package com.quavobex.taole.ui.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.hjq.base.BaseDialog
import com.hjq.base.action.AnimAction
import com.hjq.toast.ToastUtils
import com.quavobex.taole.R
import com.quavobex.taole.aop.SingleClick

/**
 * 版本更新弹窗：显示新版本号和更新日志，"立即更新"在浏览器中打开下载地址。
 * A forced update hides the close views and cannot be cancelled.
 */
class UpdateDialog {

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        private val detailsView: TextView? by lazy { findViewById(R.id.tv_update_details) }
        private val progressView: ProgressBar? by lazy { findViewById(R.id.pb_update_progress) }
        private val updateView: View? by lazy { findViewById(R.id.btn_dialog_update) }
        private val closeTextView: View? by lazy { findViewById(R.id.tv_update_close) }
        private val closeImageView: View? by lazy { findViewById(R.id.img_update_close) }

        /** 新版本号 */
        private var versionName: String? = null
        /** 更新日志 */
        private var updateLog: CharSequence? = null
        /** 下载地址 */
        private var downloadUrl: String? = null
        /** 是否强制更新 */
        private var forceUpdate = false

        init {
            setContentView(R.layout.update_dialog)
            setAnimStyle(AnimAction.ANIM_SCALE)
            setGravity(Gravity.CENTER)
            // No downloader: the download runs in the browser, so there is no progress to show.
            progressView?.visibility = View.GONE
            // All three views route to onClick, which tells them apart by identity; a forced
            // update hides the two close views, so only update is left to press.
            setOnClickListener(updateView, closeTextView, closeImageView)
        }

        /**
         * 设置版本名
         */
        fun setVersionName(name: String?): Builder {
            versionName = name
            // Re-rendered by each setter so the text is right whichever of name and log is set
            // first.
            updateDetails()
            return this
        }

        /**
         * 设置更新日志
         */
        fun setUpdateLog(text: CharSequence?): Builder {
            updateLog = text
            updateDetails()
            return this
        }

        /**
         * 设置强制更新：隐藏关闭按钮，且不能点击外部或返回键取消
         */
        fun setForceUpdate(force: Boolean): Builder {
            forceUpdate = force
            closeTextView?.visibility = if (force) View.GONE else View.VISIBLE
            closeImageView?.visibility = if (force) View.GONE else View.VISIBLE
            // With force true the close views are hidden and cancelling is turned off together,
            // and false restores both, so the flag can be toggled either way.
            setCancelable(!force)
            return this
        }

        /**
         * 设置下载地址
         */
        fun setDownloadUrl(url: String?): Builder {
            downloadUrl = url
            return this
        }

        /** Shows "版本 <name>" and the log below it, as GetAppVersionApi.Bean formats them. */
        private fun updateDetails() {
            val details = StringBuilder()
            // Example: name "2.1" and log "修复" give "版本 2.1", a newline, then "修复"; an empty name
            // gives just the log with no leading newline, and both empty clear the text.
            if (!versionName.isNullOrEmpty()) {
                details.append("版本 ").append(versionName)
            }
            if (!updateLog.isNullOrEmpty()) {
                if (details.isNotEmpty()) {
                    details.append('\n')
                }
                details.append(updateLog)
            }
            detailsView?.text = details
        }

        @SingleClick
        override fun onClick(view: View) {
            when (view) {
                closeTextView, closeImageView -> dismiss()
                updateView -> {
                    val url = downloadUrl
                    // A null or empty URL stops here with a toast, and the dialog stays open.
                    if (url.isNullOrEmpty()) {
                        ToastUtils.show("下载地址无效")
                        return
                    }
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        // Without an activity the context is not an activity, and starting an
                        // activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
                        if (activity == null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        ToastUtils.show("未找到可用的浏览器")
                        return
                    }
                    // A forced update stays open, so the app cannot be used until it is updated.
                    if (!forceUpdate) {
                        dismiss()
                    }
                }
            }
        }
    }
}
