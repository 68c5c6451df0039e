/*
 * Describes the user/logout request, which carries no fields of its own.
 */
package com.quavobex.taole.http.api

import com.hjq.http.config.IRequestApi

class LogoutApi: IRequestApi {
    override fun getApi(): String {
        return "user/logout"
    }
}
