/* Part of the replacement backend (see TaoleServer.kt): the server's state, seeded from data.json. */
package com.quavobex.taole.server

import com.google.gson.JsonObject

class User(val id: String, var phone: String) {
    var enabled = true
    var nick = "淘友$id"
    var gender = "0"
    var headPortrait = ""
    /** Peaches, the paid currency. */
    var currency = 0.0
    /** Peach blossoms, the free currency. */
    var freeCurrency = 0
    var scores = 0.0
    var unionid: String? = null
    var openid: String? = null
    val registrationTime: String = now()

    fun detail(): Map<String, Any?> = mapOf(
        "user_account_id" to id, "telephone" to phone, "currency" to currency, "free_currency" to freeCurrency,
        "scores" to scores, "registration_time" to registrationTime, "registration_channel" to 1, "age" to "",
        "gender" to gender, "head_portrait" to headPortrait, "nick" to nick, "self_code" to "TL$id",
        "remark" to "", "wechat_unionid" to unionid, "app_openid" to openid, "addresses" to emptyList<Any>(),
    )
}

fun now(): String = java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ')

class State(val data: JsonObject) {

    val users = LinkedHashMap<String, User>()

    /** Article HTML by name. */
    val articles: Map<String, String> =
        data.getAsJsonObject("articles").entrySet().associate { it.key to it.value.asString }

    /** Article names by their /app_rule/ key. */
    private val articleKeys: Map<String, String> =
        data.getAsJsonObject("article_keys").entrySet().associate { it.key to it.value.asString }

    fun articleByKey(key: String): String? = articleKeys[key]?.let { articles[it] }

    val smsCodes = HashMap<String, SmsCode>()

    /** Phones that one-key login tokens stand for (the carrier's side of one-key login). */
    val oneTapPhones = HashMap<String, String>()

    val mediaReports = mutableListOf<com.google.gson.JsonObject>()

    private var nextUserId = 10001

    fun addUser(phone: String): User = User((nextUserId++).toString(), phone).also { users[it.id] = it }
}
