/*
 * Shows one agreement as styled HTML in a WebView. A caller opens the screen through start,
 * passing the agreement name as an intent extra. initView reads that name into agreementName,
 * shows it as the title and configures the WebView. initData then either finishes the screen when
 * the name is empty or posts a ShowArticleStrApi request for that name. On success and on every
 * failure of that request the page goes through createStyledHtmlContent, so fetched text and error
 * messages share one stylesheet and the same load call.
 */
package com.quavobex.taole.ui.activity.user

import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.R
import com.quavobex.taole.app.AppActivity
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.model.HttpData

/**
 *    desc   : 协议详情页
 */
class AgreementActivity : AppActivity() {

    companion object {
        private const val INTENT_KEY_AGREEMENT_NAME = "agreement_name"

        @JvmStatic
        fun start(context: Context, agreementName: String) {
            val intent = Intent(context, AgreementActivity::class.java)
            intent.putExtra(INTENT_KEY_AGREEMENT_NAME, agreementName)
            context.startActivity(intent)
        }
    }

    /**
     * The view is looked up lazily on first use, after the layout is set. It is nullable, so if
     * the view is missing the ?. calls below do nothing instead of crashing.
     */
    private val wvAgreementContent: WebView? by lazy { findViewById(R.id.wv_agreement_content) }
    private val tvTitle: TextView? by lazy { findViewById(R.id.tv_title) }
    
    /**
     * This stays empty until initView copies the extra in. initData treats an empty value as
     * missing and closes the screen.
     */
    private var agreementName: String = ""

    private var pageTitle: String = "协议详情"

    override fun getLayoutId(): Int {
        return R.layout.agreement_activity
    }

    /**
     * Fills agreementName from the extra, using an empty string when the extra is missing. The raw
     * name, not pageTitle, becomes the title text.
     */
    override fun initView() {
        // 获取传递的协议名称
        agreementName = getString(INTENT_KEY_AGREEMENT_NAME) ?: ""
        
        // 设置标题
        tvTitle?.text = agreementName
        
        // 配置WebView
        setupWebView()
        
        Log.d("ddddd", "协议页面初始化 - 协议名称: $agreementName, 标题: $pageTitle")
    }

    /**
     * 配置WebView
     */
    private fun setupWebView() {
        // Settings are applied only when the WebView exists. Scripts stay off, so fetched markup
        // is shown but not run. The plain WebViewClient makes links load inside this WebView
        // instead of opening another app. Wide viewport plus overview mode fit wide content such
        // as tables to the screen width.
        wvAgreementContent?.let { webView ->
            // 禁用JavaScript
            webView.settings.javaScriptEnabled = false
            
            // 设置WebView客户端
            webView.webViewClient = WebViewClient()
            
            // 设置WebView设置
            webView.settings.apply {
                // 支持缩放
                setSupportZoom(true)
                // 设置内置缩放控件
                builtInZoomControls = true
                // 隐藏原WebView自带的缩放控件
                displayZoomControls = false
                // 设置默认字符编码
                defaultTextEncodingName = "UTF-8"
                // 自适应屏幕
                useWideViewPort = true
                loadWithOverviewMode = true
            }
            
            Log.d("ddddd", "WebView配置完成")
        }
    }

    /**
     * Relies on initView having already filled agreementName. With an empty name it shows a toast
     * and finishes without sending any request.
     */
    override fun initData() {
        // 加载协议内容
        if (agreementName.isNotEmpty()) {
            loadAgreementContent()
        } else {
            Log.d("ddddd", "协议名称为空，无法加载内容")
            toast("协议名称不能为空")
            finish()
        }
    }

    /**
     * 加载协议内容
     */
    private fun loadAgreementContent() {
        Log.d("ddddd", "开始加载协议内容: $agreementName")
        
        // 显示加载状态
        showDialog()
        
        // 调用接口获取协议内容
        EasyHttp.post(this)
            .api(ShowArticleStrApi().setName(agreementName))
            .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                // Both callbacks hide the loading dialog first, so success and failure close it
                // the same way. The payload is indexed by the name that was requested. If the
                // response is keyed differently, the lookup gives null and the empty-content
                // message is shown; a null or empty string shows that same message.
                override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                    hideDialog()
                    
                    // 检查返回数据
                    result?.getData()?.let { data ->
                        val content = data[agreementName] as String?
                        if (!content.isNullOrEmpty()) {
                            Log.d("ddddd", "协议内容加载成功，长度: ${content.length}")
                            val styledHtml = createStyledHtmlContent(content)
                            // With a null base URL, relative links and resources in the content
                            // have nothing to resolve against. The UTF-8 argument matches the
                            // charset meta tag in the template.
                            wvAgreementContent?.loadDataWithBaseURL(null, styledHtml, "text/html", "UTF-8", null)
                        } else {
                            Log.d("ddddd", "协议内容为空")
                            loadErrorContent("暂无协议内容")
                        }
                    } ?: run {
                        Log.d("ddddd", "协议数据为空")
                        loadErrorContent("暂无协议内容")
                    }
                }

                // A failed request gets both a toast and an in-page message, so the page shows
                // text rather than staying empty.
                override fun onFail(e: Exception?) {
                    hideDialog()
                    Log.d("ddddd", "协议内容加载失败: ${e?.message}")
                    toast("内容加载失败，请重试")
                    loadErrorContent("协议内容加载失败")
                }
            })
    }

    /**
     * 创建带样式的HTML内容
     */
    private fun createStyledHtmlContent(content: String): String {
        // The content is inserted verbatim into body, so it must already be HTML fragments.
        // trimIndent runs after substitution, so unindented lines in the content drop the common
        // indent to zero and the template keeps its leading spaces, which HTML rendering ignores.
        // The media rule shrinks table text and padding on viewports up to 600 CSS px wide.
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
                        padding: 16px;
                        background-color: #ffffff;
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
                            padding: 12px;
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
        // Wraps the message in a centered grey paragraph and passes it through the same template.
        // Errors therefore get the page styling and are loaded the same way as real content.
        val errorHtml = createStyledHtmlContent("<p style='text-align: center; color: #666666; margin-top: 50px;'>$message</p>")
        wvAgreementContent?.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", null)
    }

}
