/* Part of the replacement backend (see TaoleServer.kt): articles and other content. */
package com.quavobex.taole.server

fun TaoleServer.contentRoutes() {
    // {names:[...]} -> {"<name>": "<html>"} for each name the data file holds
    route("contents/ShowArticleStr/") { call ->
        call.list("names").mapNotNull { name -> state.articles[name]?.let { name to it } }.toMap()
    }
}
