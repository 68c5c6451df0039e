/* Part of the replacement backend (see TaoleServer.kt): sign-in and the user's account. */
package com.quavobex.taole.server

import com.google.gson.JsonObject

/** An SMS code sent to a phone, valid for five minutes. */
class SmsCode(val code: String, val expires: Long)

fun TaoleServer.userRoutes() {
    // {mobile} -> a random 4-digit code (the app's sms_code_length), logged (tests read it from state.smsCodes)
    route("user/SendSMSCode") { call ->
        val phone = call.str("mobile")?.takeIf { it.matches(Regex("1\\d{10}")) } ?: throw Refusal(500, "手机号格式不正确")
        val code = (1000..9999).random().toString()
        state.smsCodes[phone] = SmsCode(code, System.currentTimeMillis() + 5 * 60_000)
        println("[server] SMS code for $phone: $code")
        emptyMap<String, Any>()
    }

    route("user/MobileIsRegister") { call ->
        val phone = call.str("telephone") ?: ""
        val user = state.users.values.firstOrNull { it.phone == phone }
        mapOf("is_register" to (user != null), "we_chat" to (user?.unionid != null), "apple_id" to false)
    }

    // {login_type, user_data} -> the user, created on first login; its id is the client's token from then on
    route("user/Login") { call ->
        val data = call.body.getAsJsonObject("user_data") ?: JsonObject()
        fun field(name: String) = data.get(name)?.takeUnless { it.isJsonNull }?.asString
        val phone: String
        when (call.str("login_type")) {
            "sms_code" -> {
                phone = field("phone_number") ?: throw Refusal(500, "请输入手机号")
                state.checkSmsCode(phone, field("code") ?: field("sms_code"))
            }
            "one_tap" -> phone = state.oneTapPhones[field("token")] ?: throw Refusal(500, "一键登录失败，请使用验证码登录")
            "wechat" -> {
                val unionid = field("unionid")?.takeIf { it.isNotEmpty() }
                // account security's change of phone: the signed-in user, no WeChat identity, a new verified phone
                if (unionid == null && call.token != null) {
                    val user = call.user()
                    val newPhone = field("phone_number") ?: throw Refusal(500, "请输入手机号")
                    state.checkSmsCode(newPhone, field("code") ?: field("sms_code"))
                    if (state.users.values.any { it.phone == newPhone && it != user }) throw Refusal(500, "该手机号已绑定其他账号")
                    user.phone = newPhone
                    return@route state.login(user, false)
                }
                unionid ?: throw Refusal(500, "微信授权失败")
                val known = state.users.values.firstOrNull { it.unionid == unionid }
                val bindPhone = field("phone_number")
                if (known != null && bindPhone == null) return@route state.login(known, false)
                // a WeChat user with no phone yet must bind one first
                if (bindPhone == null) return@route Reply(503, "请绑定手机号", null)
                state.checkSmsCode(bindPhone, field("code") ?: field("sms_code"))
                phone = bindPhone
            }
            else -> throw Refusal(500, "不支持的登录方式")
        }
        val existing = state.users.values.firstOrNull { it.phone == phone }
        if (existing != null && !existing.enabled) throw Refusal(500, "该账号已注销")
        val user = existing ?: state.addUser(phone)
        // registered with another user's invitation code (its self_code): that user's invitee, counted by 邀请领积分
        if (existing == null) state.users.values.firstOrNull { it.detail()["self_code"] == field("invicate_code") }?.let { inviter ->
            user.inviterId = inviter.id
            creditInvitation(inviter)
        }
        if (call.str("login_type") == "wechat") {
            user.unionid = field("unionid")
            user.openid = field("openid")
            field("nick")?.let { user.nick = it }
            field("head_portrait")?.let { user.headPortrait = it }
        }
        state.login(user, existing == null)
    }

    route("user/basedetail/") { call ->
        val user = call.user()
        // the account cancellation sends state 0: the user is disabled, its token answers 1001 from then on
        if (call.str("state") == "0") user.enabled = false
        user.detail()
    }

    route("media/media_report/") { call ->
        state.mediaReports += call.body
        emptyMap<String, Any>()
    }
}

fun State.checkSmsCode(phone: String, code: String?) {
    val sent = smsCodes[phone]
    if (sent == null || code == null || sent.code != code) throw Refusal(500, "验证码错误")
    if (System.currentTimeMillis() > sent.expires) throw Refusal(500, "验证码已过期，请重新获取")
    smsCodes.remove(phone)
}

fun State.login(user: User, firstLogin: Boolean): Map<String, Any?> = mapOf(
    "userAccountId" to user.id, "telephone" to user.phone, "nick" to user.nick,
    "head_portrait" to user.headPortrait, "self_code" to "TL${user.id}", "is_first_login" to firstLogin,
)
