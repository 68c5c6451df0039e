/*
 * Requests whatever path or URL the caller passes in, and getApi returns it unchanged.
 */
package com.quavobex.taole.http.api.home

import com.hjq.http.config.IRequestApi

class GetArticleContentApi(private val articleUrl: String) : IRequestApi {

    override fun getApi(): String {
        return articleUrl
    }

}
