/*
 * Loads a map of article texts, takes the entry keyed by name, and parses it as HTML on a new
 * background thread. The parsed result is cached in htmlTextCache under name. Then, on the UI
 * thread, it is shown in tvBackpackRules or tvTradeRules, picked by isBackpackRules, and the plain
 * string is kept in the matching cached field. If parsing throws, the raw text is shown and cached
 * instead.
 */
package com.quavobex.taole.ui.fragment

import android.os.Build
import android.text.Html
import android.util.Log

import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.model.HttpData

/**
 * 盲盒公告加载监听器
 * 处理发货规则和交易规则文本的加载和显示
 */
class BlindBoxAnnouncementListener(
    private val name: String,
    private val fragment: UnshippedBlindBoxFragment,
    private val isBackpackRules: Boolean
) : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
    
    override fun onSucceed(result: HttpData<ShowArticleStrApi.Bean>?) {
        val responseData = result?.getData()
        if (responseData != null) {
            // A missing or empty entry does nothing at all, so the views keep whatever they
            // already show.
            val announcementText = responseData[name]
            if (!announcementText.isNullOrEmpty()) {
                // 在后台线程解析HTML，避免阻塞主线程
                Thread {
                    try {
                        // Flag 0 is the legacy mode, which matches the behaviour of the older
                        // one-argument overload used below.
                        val htmlText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // API 24及以上版本使用新方法，flags参数使用0而不是FROM_HTML_MODE_COMPACT
                            Html.fromHtml(announcementText, 0)
                        } else {
                            // API 23及以下版本使用旧方法
                            @Suppress("DEPRECATION")
                            Html.fromHtml(announcementText)
                        }
                        
                        // 缓存解析结果
                        fragment.htmlTextCache[name] = htmlText
                        
                        // 在UI线程更新界面
                        fragment.attachActivity?.runOnUiThread {
                            // This block runs only if attachActivity is still non-null; if it is
                            // null, the parsed text stays in htmlTextCache but no view or cached
                            // string is updated.
                            if (isBackpackRules) {
                                // The view gets the styled Spanned, while the cached field keeps
                                // toString(), which is the text with its spans dropped.
                                fragment.tvBackpackRules?.text = htmlText
                                // 保存发货规则文本内容
                                fragment.cachedBackpackRulesText = htmlText.toString()
                            } else {
                                fragment.tvTradeRules?.text = htmlText
                                // 保存交易规则文本内容
                                fragment.cachedTradeRulesText = htmlText.toString()
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("UnshippedBlindBox", "HTML解析失败: ${e.message}", e)
                        // 解析失败时显示原文本
                        fragment.attachActivity?.runOnUiThread {
                            // The fallback shows the unparsed markup as plain text, tags included.
                            if (isBackpackRules) {
                                fragment.tvBackpackRules?.text = announcementText
                                fragment.cachedBackpackRulesText = announcementText
                            } else {
                                fragment.tvTradeRules?.text = announcementText
                                fragment.cachedTradeRulesText = announcementText
                            }
                        }
                    }
                }.start()
            }
        }
    }
    
    override fun onFail(throwable: Exception?) {
        Log.e("UnshippedBlindBox", "发货须知内容加载失败", throwable)
        // 加载失败时显示默认文本
        if (isBackpackRules) {
            // The loading placeholder is shown, so a failed request looks the same as one still
            // pending; the cached text fields are left unchanged.
            fragment.tvBackpackRules?.text = "加载中..."
        } else {
            fragment.tvTradeRules?.text = "加载中..."
        }
    }
}
