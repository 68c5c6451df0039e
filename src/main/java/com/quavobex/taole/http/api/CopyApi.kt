/*
 * A request type with no fields, paired with an empty nested response Bean.
 */
package com.quavobex.taole.http.api

import com.hjq.http.config.IRequestApi

class CopyApi : IRequestApi {

    override fun getApi(): String {
        return ""
    }

    class Bean
}
