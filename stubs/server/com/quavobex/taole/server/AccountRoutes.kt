/* Part of the replacement backend (see TaoleServer.kt): the account's profile and third-party bindings. */
package com.quavobex.taole.server

fun TaoleServer.accountRoutes() {
}
