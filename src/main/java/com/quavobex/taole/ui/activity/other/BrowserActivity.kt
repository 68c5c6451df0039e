/*
 * Shows the URL from the launching Intent in a WebView with JavaScript and DOM storage turned on.
 * start() puts the URL in the "url" extra, and initData() reads it back, shows the loading dialog
 * and loads the page. AppBrowserViewClient then hides the dialog, the progress bar and the refresh
 * spinner in onPageFinished. Pull-to-refresh reloads the current page. The chrome client copies
 * page titles into the title bar and load progress into the bar, and the WebView follows the
 * activity's resume, pause and destroy.
 */
package com.quavobex.taole.ui.activity.other

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.quavobex.taole.R
import com.quavobex.taole.app.AppActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

/**
 *    desc   : 浏览器界面：打开一个网址（如横幅链接、邀请页），标题栏显示网页标题，下拉刷新重新加载
 */
class BrowserActivity : AppActivity(), OnRefreshListener {

    companion object {
        private const val INTENT_KEY_IN_URL = "url"

        @JvmStatic
        fun start(context: Context, url: String) {
            // An empty URL starts nothing, so this screen is never opened without an address.
            if (TextUtils.isEmpty(url)) {
                return
            }
            val intent = Intent(context, BrowserActivity::class.java)
            intent.putExtra(INTENT_KEY_IN_URL, url)
            // Starting an activity from a context that is not an Activity, such as the
            // Application, needs FLAG_ACTIVITY_NEW_TASK because there is no task to join.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    private val progressBar: ProgressBar? by lazy { findViewById(R.id.pb_browser_progress) }
    private val refreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.sl_browser_refresh) }
    private val browserView: WebView? by lazy { findViewById(R.id.wv_browser_view) }

    override fun getLayoutId(): Int {
        return R.layout.browser_activity
    }

    override fun initView() {
        // 设置网页刷新监听
        refreshLayout?.setOnRefreshListener(this)
        // Only pull-to-refresh is used. Load-more has no meaning for a single page.
        refreshLayout?.setEnableLoadMore(false)

        browserView?.let { webView ->
            webView.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                defaultTextEncodingName = "UTF-8"
                useWideViewPort = true
                loadWithOverviewMode = true
            }
            // Both clients are inner classes, so they can reach this activity's progress bar,
            // refresh layout, title bar and loading dialog.
            webView.webViewClient = AppBrowserViewClient()
            webView.webChromeClient = AppBrowserChromeClient()
        }
    }

    override fun initData() {
        val url = getString(INTENT_KEY_IN_URL)
        // This runs when the extra is missing or empty, for example when the activity is launched
        // without start(). The screen closes instead of showing a blank page.
        if (url.isNullOrEmpty()) {
            finish()
            return
        }
        // The dialog stays up until onPageFinished calls hideDialog().
        showDialog()
        browserView?.loadUrl(url)
    }

    override fun onLeftClick(view: View) {
        finish()
    }

    /**
     * Back goes to the previous page of the web view first; the screen closes only on its first page.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val webView = browserView
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        browserView?.onResume()
    }

    override fun onPause() {
        // The WebView is paused before the activity's own onPause and resumed after its onResume.
        browserView?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // stopLoading() halts any load still in progress before the WebView is destroyed.
        browserView?.let { webView ->
            webView.stopLoading()
            webView.destroy()
        }
        super.onDestroy()
    }

    /**
     * 重新加载当前页
     */
    private fun reload() {
        browserView?.reload()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        reload()
    }

    private inner class AppBrowserViewClient : WebViewClient() {

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            progressBar?.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String?) {
            progressBar?.visibility = View.GONE
            // This ends the spinner that onRefresh started through reload().
            refreshLayout?.finishRefresh()
            hideDialog()
        }

        /**
         * http and https links open inside this page; other schemes (such as alipays:// or weixin://)
         * go to the app that handles them, if any.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
            if (url == null) {
                return false
            }
            // A URL without a scheme, such as a relative path, is left for the WebView to load.
            val scheme = Uri.parse(url).scheme ?: return false
            if (scheme == "http" || scheme == "https") {
                return false
            }
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                // No app handles this link: stay on the page.
            }
            // Returning true stops the WebView from loading the URL itself, even when no app could
            // open it.
            return true
        }
    }

    private inner class AppBrowserChromeClient : WebChromeClient() {

        override fun onReceivedTitle(view: WebView, title: String?) {
            // A null or empty title keeps whatever the title bar already shows.
            if (!title.isNullOrEmpty()) {
                getTitleBar()?.title = title
            }
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            progressBar?.progress = newProgress
        }
    }
}
