/* Part of the replacement backend (see TaoleServer.kt): the user's messages and the app version. */
package com.quavobex.taole.server

fun TaoleServer.homeRoutes() {
    // {user_id, kind?, is_read?} -> the user's messages, newest first
    route("message/UserMsgList") { call ->
        val user = call.user()
        val kind = call.str("kind")?.toDoubleOrNull()?.toInt()
        val read = call.str("is_read")?.toBooleanStrictOrNull()
        state.messages.filter { it.userId == user.id && (kind == null || it.kind == kind) && (read == null || it.isRead == read) }
            .sortedByDescending { it.id }.map { messageView(it) }
    }

    // {message_id:[i], is_read} -> marks the user's own messages
    route("message/ModifyIsRead") { call ->
        val user = call.user()
        val ids = call.list("message_id").map { it.toDouble().toInt() }
        val read = call.str("is_read")?.toBooleanStrictOrNull() ?: true
        state.messages.filter { it.userId == user.id && it.id in ids }.forEach { it.isRead = read }
        emptyMap<String, Any>()
    }

    // {user_msg_id} -> the message and the prize of its order (a won prize's name and image): a win (kind 3) is
    // added with the draw order's id as its orderId
    route("message/GetUserMsgDetail") { call ->
        val user = call.user()
        val message = state.messages.firstOrNull { it.userId == user.id && it.id == call.int("user_msg_id") }
            ?: throw Refusal(500, "消息不存在")
        val sku = state.orders[message.orderId]?.lines?.firstOrNull()?.let { state.sku(it.skuId) }
        mapOf("message" to messageView(message)["message"], "param" to sku?.let { mapOf(
            "commodityName" to state.commodityOf(it)["name"].asString, "skuBlindBoxImgUrl" to it["img_path"].asJsonArray[0].asString) })
    }

    // {app_name} -> the latest version (data.json app_version)
    route("system/GetAppVersion") { state.home.appVersion }
}

private fun messageView(m: Message): Map<String, Any?> = mapOf("Id" to m.id, "msg_time" to m.time, "is_read" to m.isRead,
    "message" to mapOf("name" to m.title, "title" to m.title, "copywriting" to m.copywriting, "template" to m.copywriting,
        "kind" to m.kind, "orderId" to m.orderId))
