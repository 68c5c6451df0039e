/* Part of the replacement backend (see TaoleServer.kt): the user's account. */
package com.quavobex.taole.server

fun TaoleServer.userRoutes() {
    route("user/basedetail/") { call -> call.user().detail() }
}
