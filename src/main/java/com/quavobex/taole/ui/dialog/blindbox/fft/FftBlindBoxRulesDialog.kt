/*
 * Shows a centered dialog whose body is a rules article fetched over HTTP and rendered in a
 * WebView. The Builder's init sets the layout, wires the close icon, configures the WebView and
 * then starts the request, so the WebView is set up before any content arrives. On success the
 * article text is looked up in the response data map, wrapped by createStyledHtmlContent in a
 * fixed HTML page with CSS, and loaded. Empty text or a failed request loads a short centered
 * message through the same template instead. A null result or null data leaves the WebView
 * unloaded.
 */
package com.quavobex.taole.ui.dialog.blindbox.fft

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.hjq.base.BaseDialog
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import com.hjq.http.request.PostRequest
import com.quavobex.taole.R
import com.quavobex.taole.ext.applyTextStrokeBlackEffect
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.model.HttpData

class FftBlindBoxRulesDialog {

     /**
      * Creating a Builder already starts the network request from init, before the caller shows
      * the dialog.
      */
     class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

         // 控件声明
         private val tvRuluesTitle: TextView? by lazy { findViewById(R.id.tv_rulues_title) }
         private val ivClose: ImageView? by lazy { findViewById(R.id.iv_blind_box_detail_close) }
         /**
          * This is the only view that content loads into; if the layout lacks this id, every load
          * below is skipped by the safe calls.
          */
         private val wvAgreementContent: WebView? by lazy { findViewById(R.id.wv_agreement_content) }
         init {
             // This must run before any lazy view property is read, since findViewById searches
             // the content view set here.
             setContentView(R.layout.dialog_fft_blindbox_rules) // 加载自定义布局
             setGravity(Gravity.CENTER)
             // 应用描边黑色效果
             tvRuluesTitle?.applyTextStrokeBlackEffect()
             // 关闭按钮点击事件
             ivClose?.setOnClickListener {
                 dismiss()
             }
             // The WebView is configured before the request starts, so disabled JavaScript and the
             // viewport settings are in place when the first page loads.
             setupWebView()
             loadBlindBoxAnnouncement()
         }

         private fun loadBlindBoxAnnouncement() {
             // A context that is not a LifecycleOwner is passed to EasyHttp as null.
             val request = EasyHttp.post(context as? LifecycleOwner)
                 .api(ShowArticleStrApi().setName("福桃规则")) as PostRequest
             request.request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                 override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
                     // When result or its data is null, neither branch below runs, so the WebView
                     // stays empty and no message is shown.
                     if (result != null) {
                         // The data is read as a map keyed by article name, and the key looked up
                         // is the same name passed to setName. A missing key gives null and falls
                         // to the empty-content branch.
                         result.getData()?.let { data ->
                             val agreementContent = (data as HashMap<*, *>).get("福桃规则") as String?

                             if (!agreementContent.isNullOrEmpty()) {
                                 Log.d("ddddd", "协议内容加载成功，长度: ${agreementContent.length}")

                                 // 创建美化后的HTML内容
                                 val styledHtmlContent = createStyledHtmlContent(agreementContent)

                                 // 使用WebView加载带样式的HTML内容
                                 wvAgreementContent?.loadDataWithBaseURL(
                                     null,
                                     styledHtmlContent,
                                     "text/html",
                                     "UTF-8",
                                     null
                                 )
                             } else {
                                 Log.d("ddddd", "协议内容为空")
                                 // An empty or missing article shows a placeholder page rather
                                 // than a blank view.
                                 loadErrorContent("暂无内容")
                             }
                         }
                     }
                 }

                 override fun onFail(throwable: Exception?) {
                     Log.e("OrderCheckoutActivity", "发货须知内容加载失败", throwable)
                     // Any request failure shows a message in the same styled page used for real
                     // content.
                     loadErrorContent("协议内容加载失败")
                 }
             })
         }

         /**
          * 配置WebView
          */
         private fun setupWebView() {
             wvAgreementContent?.apply {
                 // 基本设置
                 settings.javaScriptEnabled = false
                 // A plain WebViewClient keeps link navigation inside this WebView instead of
                 // handing it to another app.
                 webViewClient = WebViewClient()

                 settings.apply {
                     // 支持缩放但禁用用户缩放控制
                     setSupportZoom(true)
                     // Built-in zoom enables pinch zoom, and the next line hides the on-screen
                     // zoom buttons while pinch still works.
                     builtInZoomControls = true
                     displayZoomControls = false// 隐藏缩放控制按钮

                     // 设置文本编码
                     defaultTextEncodingName = "UTF-8"

                     // 适应屏幕宽度
                     useWideViewPort = true
                     // Together with the viewport meta tag in the template, these make the page
                     // lay out at device width and open fully zoomed out.
                     loadWithOverviewMode = true

                 }

                 // 滚动条设置
                 setPadding(0, 0, 0, 0) // 移除所有内边距
                 // A transparent color and then a null background let the dialog's own background
                 // show behind the transparent HTML body.
                 setBackgroundColor(android.graphics.Color.TRANSPARENT)
                 background = null
                 isVerticalScrollBarEnabled = false
                 isHorizontalScrollBarEnabled = false
                 // Scrollbars are hidden and overscroll effects are disabled, so the content
                 // scrolls without visible indicators.
                 overScrollMode = android.view.View.OVER_SCROLL_NEVER
                 Log.d("ddddd", "WebView配置完成")
             }
         }

         /**
          * 创建美化后的HTML内容
          */
         private fun createStyledHtmlContent(content: String): String {
             // The content goes into the body as raw HTML without escaping, so markup in the
             // article renders as markup. The !important margins on body, p and headings override
             // inline margins that lack !important. The 600px media query shrinks table text and
             // cell padding on narrow screens.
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
                        margin: 0 !important;
                        padding: 0 !important;
                        background-color: transparent;
                    }
                    
                    p {
                        margin: 0 0 8px 0 !important;
                        text-align: justify;
                    }
                    
                    p:first-child {
                        margin-top: 0 !important;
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
                        margin: 0 0 8px 0 !important;
                        font-weight: bold;
                    }
                    
                    h1:first-child, h2:first-child, h3:first-child, 
                    h4:first-child, h5:first-child, h6:first-child {
                        margin-top: 0 !important;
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
             // The message becomes a centered grey paragraph so that error text reuses the same
             // page template and styling as real content.
             val errorContent = """
            <p style='text-align: center; color: #666666;'>$message</p>
        """.trimIndent()

             val styledHtmlContent = createStyledHtmlContent(errorContent)
             // A null base URL means relative links or images in the HTML have no site to resolve
             // against.
             wvAgreementContent?.loadDataWithBaseURL(
                 null,
                 styledHtmlContent,
                 "text/html",
                 "UTF-8",
                 null
             )
         }

    }
}
