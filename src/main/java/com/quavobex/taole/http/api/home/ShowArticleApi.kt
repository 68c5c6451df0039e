/*
 * Describes a request to the showarticle path that carries an article name, an article id and
 * creation begin and end values, with Bean holding each article's fields.
 */
package com.quavobex.taole.http.api.home

import com.hjq.http.config.IRequestApi

class ShowArticleApi : IRequestApi {
    override fun getApi(): String {
        return "contents/showarticle/"
    }

    var name = ""  //文章名称
    var article_id =""
    var create_begin = ""
    var create_end = ""

    class Bean {
        var create_time = ""
        var article_path = ""
        var name = ""
        var update_time = ""
        var Id = ""
    }
}
