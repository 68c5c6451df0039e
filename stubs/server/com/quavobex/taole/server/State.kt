/* Part of the replacement backend (see TaoleServer.kt): the server's state, seeded from data.json. */
package com.quavobex.taole.server

import com.google.gson.JsonObject

class User(val id: String, var phone: String) {
    var enabled = true
}

class State(val data: JsonObject) {

    val users = LinkedHashMap<String, User>()

    /** Article HTML by name. */
    val articles: Map<String, String> =
        data.getAsJsonObject("articles").entrySet().associate { it.key to it.value.asString }

    /** Article names by their /app_rule/ key. */
    private val articleKeys: Map<String, String> =
        data.getAsJsonObject("article_keys").entrySet().associate { it.key to it.value.asString }

    fun articleByKey(key: String): String? = articleKeys[key]?.let { articles[it] }

    private var nextUserId = 10001

    fun addUser(phone: String): User = User((nextUserId++).toString(), phone).also { users[it.id] = it }
}
