/*
 * Shows a rules article, fetched by name, inside a centered dialog's WebView. The init block
 * inflates the layout, wires the close icon and configures the WebView, but loads nothing. Loading
 * starts only when setRuleName is called, which posts ShowArticleStrApi through EasyHttp. On
 * success the HTML fragment stored under the rule name in the response map is wrapped in a styled
 * page and shown. An empty result or a failed request shows a centered message in the same
 * template instead.
 */
package com.quavobex.taole.ui.dialog.home

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import androidx.lifecycle.LifecycleOwner

import com.hjq.base.BaseDialog
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.R
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.model.HttpData

import java.util.HashMap

/**
 * 积分商城规则弹窗
 */
class PointsMallRulesDialogs {

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {
        /**
         * Lazy, so the lookup happens on first access, which the init block makes only after
         * setContentView has inflated the layout.
         */
        private val ivClose : ImageView? by lazy { findViewById(R.id.iv_close) }
        private val wvAgreementContent : WebView? by lazy { findViewById(R.id.wv_agreement_content) }
        /**
         * Acts as the request name and as the key read from the response map; loadRulesContent
         * runs only from setRuleName, so both always use the name passed there.
         */
        private var ruleName = "福桃规则"

        /**
         * Each call sends a new request, so call it once after building the dialog.
         */
        fun setRuleName(name: String): Builder {
            ruleName = name
            loadRulesContent()
            return this
        }

        /**
         * setContentView must stay before any access to the lazy views, because a lookup done
         * earlier would cache null for good.
         */
        init {
            setContentView(R.layout.points_mall_rules_dialog)
            setGravity(Gravity.CENTER)

            ivClose?.setOnClickListener {
                dismiss()
            }
            // Runs once here so the settings are in place before any response reaches the WebView.
            setupWebView()
            
        }

        private fun loadRulesContent() {
            Log.d("PointsMallRulesDialogs", "开始加载规则内容: $ruleName")
            // The request is bound to the context only if it is a LifecycleOwner; otherwise the
            // cast passes null.
            EasyHttp.post(context as? LifecycleOwner)
                .api(ShowArticleStrApi().setName(ruleName))
                .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>>{
                    override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                        Log.d("PointsMallRulesDialogs", "规则内容加载成功")
                        // When the response has no data, neither the content nor an error message
                        // is loaded, so the WebView stays as it was.
                        result?.data?.let {
                            // Reads ruleName when the response arrives. For example, with name "A"
                            // and data {"A": "<p>x</p>"}, "<p>x</p>" becomes the body of the
                            // styled page.
                            val agreement = (it as HashMap<*, *>)[ruleName] as String?
                            if (!agreement.isNullOrEmpty()) {
                                Log.d("ddddd", "协议内容加载成功，长度: ${agreement.length}")
                                // 创建带样式的HTML内容
                                val htmlContent = createStyledHtmlContent(agreement)
                                // A null base URL means relative links and resource paths in the
                                // fragment have no site to resolve against.
                                wvAgreementContent?.loadDataWithBaseURL(
                                    null,
                                    htmlContent,
                                    "text/html",
                                    "UTF-8",
                                    null
                                )
                            } else {
                                Log.d("ddddd", "协议内容为空")
                                // An empty or missing entry for the key gets its own message,
                                // distinct from a network or server failure.
                                loadErrorContent("暂无内容")
                            }
                        }
                    }

                    override fun onFail(throwable: Exception?) {
                        Log.e("PointsMallRulesDialogs", "规则内容加载失败: $ruleName", throwable)
                        loadErrorContent("协议内容加载失败")
                    }

                })
        }

        private fun setupWebView() {
            wvAgreementContent?.apply {
                // With scripts off, only static HTML and CSS take effect.
                settings.javaScriptEnabled = false
                // A plain WebViewClient makes link taps load inside this WebView rather than being
                // handed to another app.
                webViewClient = WebViewClient()
                settings.apply {
                    // 隐藏缩放控件，只允许双指缩放
                    setSupportZoom(true)
                    // Together with the next line, this allows pinch zoom without the on-screen
                    // zoom buttons.
                    builtInZoomControls = true
                    displayZoomControls = false
                    defaultTextEncodingName = "UTF-8"
                    // 启用宽视口模式
                    useWideViewPort = true
                    // 加载页面时使用概览模式
                    loadWithOverviewMode = true
                }
                // The transparent view and the transparent body in the template let the dialog's
                // own background show through.
                setBackgroundColor(Color.TRANSPARENT)
                background = null
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                // Removes the edge glow when scrolling past the ends of the content.
                overScrollMode = View.OVER_SCROLL_NEVER
                Log.d("ddddd", "WebView配置完成")
            }
        }

        /**
         * 创建带样式的HTML内容
         */
        private fun createStyledHtmlContent(content: String): String {
            // The content is interpolated as raw HTML into the body, and trimIndent strips the
            // shared indentation. The styles make tables full width and break long words so they
            // don't overflow. Below 600px wide, tables shrink to 11px with tighter cell padding.
            return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <style>
                    body {
                        font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif;
                        font-size: 14px;
                        line-height: 1.6;
                        color: #333333;
                        margin: 0;
                        padding: 0;
                        background-color: transparent;
                    }
                    
                    p {
                        margin: 8px 0;
                        text-align: justify;
                    }
                    
                    table {
                        width: 100%;
                        border-collapse: collapse;
                        margin: 16px 0;
                        font-size: 12px;
                        background-color: #ffffff;
                        box-shadow: 0 1px 3px rgba(0,0,0,0.1);
                    }
                    
                    th, td {
                        border: 1px solid #e0e0e0;
                        padding: 8px 6px;
                        text-align: left;
                        vertical-align: top;
                        word-wrap: break-word;
                        word-break: break-all;
                    }
                    
                    th {
                        background-color: #f5f5f5;
                        font-weight: bold;
                        color: #333333;
                        text-align: center;
                    }
                    
                    tr:nth-child(even) {
                        background-color: #fafafa;
                    }
                    
                    tr:hover {
                        background-color: #f0f0f0;
                    }
                    
                    h1, h2, h3, h4, h5, h6 {
                        color: #333333;
                        margin: 16px 0 8px 0;
                        font-weight: bold;
                    }
                    
                    h1 { font-size: 18px; }
                    h2 { font-size: 16px; }
                    h3 { font-size: 15px; }
                    h4 { font-size: 14px; }
                    
                    ul, ol {
                        margin: 8px 0;
                        padding-left: 20px;
                    }
                    
                    li {
                        margin: 4px 0;
                    }
                    
                    strong, b {
                        font-weight: bold;
                        color: #333333;
                    }
                    
                    /* 响应式设计 */
                    @media screen and (max-width: 600px) {
                        table {
                            font-size: 11px;
                        }
                        
                        th, td {
                            padding: 6px 4px;
                        }
                        
                        body {
                            padding: 0;
                        }
                    }
                </style>
            </head>
            <body>
                $content
            </body>
            </html>
        """.trimIndent()
        }

        /**
         * 加载错误内容
         */
        private fun loadErrorContent(message: String) {
            // The message is wrapped in the same page template, so errors share the fonts and
            // transparent background of real content.
            val htmlContent = createStyledHtmlContent("<p style='text-align: center; color: #666666; margin-top: 50px;'>$message</p>")
            wvAgreementContent?.loadDataWithBaseURL(
                null,
                htmlContent,
                "text/html",
                "UTF-8",
                null
            )
        }
    }

}
