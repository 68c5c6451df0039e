/*
 * Requests article bodies from contents/ShowArticleStr/ by name or by id and reads the reply as a
 * map from article id to HTML. The list setters replace the whole list, while the single-value
 * setters wrap one item with listOf, so each call discards earlier values. Bean helpers look up
 * one article, the first one, or all of them, and can strip tags to give plain text.
 */
package com.quavobex.taole.http.api.content

import com.hjq.http.config.IRequestApi

class ShowArticleStrApi : IRequestApi {
    override fun getApi(): String = "contents/ShowArticleStr/"
    
    // 文章名称列表或单个名称
    var names: List<String> = emptyList()
    
    // 文章ID列表或单个ID
    var article_ids: List<String> = emptyList()
    
    /**
     * 设置文章名称列表(支持多个名称)
     */
    @JvmName("setNames_2")
    fun setNames(names: List<String>): ShowArticleStrApi {
        // The @JvmName above is needed because the public var names already compiles a
        // setNames(List) setter; renaming this one to setNames_2 lets both exist in one class.
        this.names = names
        return this
    }
    
    /**
     * 设置单个文章名称
     */
    fun setName(name: String): ShowArticleStrApi {
        this.names = listOf(name)
        return this
    }
    
    /**
     * 设置文章ID列表(支持多个ID)
     */
    fun setArticleIds(articleIds: List<String>): ShowArticleStrApi {
        this.article_ids = articleIds
        return this
    }
    
    /**
     * 设置单个文章ID
     */
    fun setArticleId(articleId: String): ShowArticleStrApi {
        this.article_ids = listOf(articleId)
        return this
    }
    
    // 响应Bean：动态key为文章ID，value为HTML内容
    class Bean : HashMap<String, String>() {
        
        /**
         * 获取指定文章ID的HTML内容
         */
        fun getArticleContent(articleId: String): String? {
            return this[articleId]
        }
        
        /**
         * 获取第一篇文章的HTML内容
         */
        fun getFirstArticleContent(): String? {
            // HashMap keeps no order, so this returns whichever value iteration yields first, not
            // necessarily the first id requested; an empty map gives null.
            return this.values.firstOrNull()
        }
        
        /**
         * 获取所有文章的HTML内容列表
         */
        fun getAllArticleContents(): List<String> {
            // Returns an empty list when the map is empty, and the order is the map's unspecified
            // iteration order.
            return this.values.toList()
        }
        
        /**
         * 去除HTML标签，获取纯文本内容
         */
        fun getPlainTextContent(articleId: String): String? {
            // Returns null when the id is missing; otherwise it returns the stripped text, for
            // example "<p>a&nbsp;b</p>" becomes "a b".
            val htmlContent = getArticleContent(articleId)
            return htmlContent?.let { removeHtmlTags(it) }
        }
        
        /**
         * 获取第一篇文章的纯文本内容
         */
        fun getFirstPlainTextContent(): String? {
            val htmlContent = getFirstArticleContent()
            return htmlContent?.let { removeHtmlTags(it) }
        }
        
        /**
         * 去除HTML标签的工具方法
         */
        private fun removeHtmlTags(html: String): String {
            // Tags go first, then entities with &amp; last, so each is decoded once: "&amp;lt;"
            // becomes "&lt;" and "&lt;b&gt;" stays as the text "<b>".
            return html
                .replace(Regex("<[^>]*>"), "")  // 去除所有HTML标签
                .replace("&nbsp;", " ")         // 替换空格实体
                .replace("&lt;", "<")           // 替换小于号实体
                .replace("&gt;", ">")           // 替换大于号实体
                .replace("&amp;", "&")          // 替换和号实体
                .replace("&quot;", "\"")        // 替换引号实体
                .trim()                         // 去除首尾空格
        }
    }
}
