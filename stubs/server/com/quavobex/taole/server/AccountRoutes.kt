/* Part of the replacement backend (see TaoleServer.kt): the account's profile and third-party bindings. */
package com.quavobex.taole.server

fun TaoleServer.accountRoutes() {
    // {user_account_id, nick, gender} updates the profile; a multipart {file} is the avatar upload: its bytes are kept
    // and served at the user's new head_portrait
    route("user/modifyusermsg/") { call ->
        val user = call.user()
        if (call.body.has("file")) {
            val name = "avatar_${user.id}_${System.currentTimeMillis()}.png"
            Images.uploaded[name] = java.util.Base64.getDecoder().decode(call.str("file"))
            user.headPortrait = "${url}images/$name"
        } else {
            user.nick = call.str("nick")?.trim()?.takeIf { it.isNotEmpty() } ?: throw Refusal(500, "请输入昵称")
            call.str("gender")?.let { user.gender = it }
        }
        mapOf("Id" to user.id.toInt(), "telephone" to user.phone, "account" to user.id, "head_portrait" to user.headPortrait,
            "name" to user.nick, "gender" to user.gender, "nick" to user.nick, "weixin_openId" to user.openid)
    }

    // {bind_type:"wechat", user_data:{unionid, openid, ...}}; a unionid that is another user's is refused with 501
    route("user/BindThirdParty") { call ->
        val user = call.user()
        val data = call.body.getAsJsonObject("user_data")
        val unionid = data?.get("unionid")?.asString?.takeIf { it.isNotEmpty() } ?: throw Refusal(500, "微信授权失败")
        if (state.users.values.any { it !== user && it.unionid == unionid }) {
            return@route Reply(501, "该微信已绑定其他账号", null)
        }
        user.unionid = unionid
        user.openid = data.get("openid")?.asString
        emptyMap<String, Any>()
    }

    route("user/UnbindThirdParty") { call ->
        val user = call.user()
        user.unionid = null
        user.openid = null
        emptyMap<String, Any>()
    }
}
