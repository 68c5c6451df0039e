/*
 * Replacement of the app's backend, which cannot be had: a small working server written from the app's API
 * classes (http/api). Plain JDK HttpServer on loopback; state in memory, seeded from stubs/server/data.json.
 * Requests come as the app sends them: an AES body {"data","iv"} and a "token" header (the user id) encrypted with
 * the same IV and the key of utils.AESUtils; plain JSON, form and multipart bodies are taken too. Answers are the plain
 * {code,msg,data} envelope. Endpoints are registered by the *Routes.kt files beside this one.
 */
package com.quavobex.taole.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.quavobex.taole.utils.AESUtils
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.Executors

/** A business answer: the envelope's code, msg and data. */
class Reply(val code: Int, val msg: String, val data: Any?)

/** Thrown by a handler to answer with this code and message. */
class Refusal(val code: Int, message: String) : RuntimeException(message)

/** One request, decrypted. */
class Call(
    val server: TaoleServer,
    val path: String,
    val query: Map<String, String>,
    val body: JsonObject,
    /** The user id the token header names, or null without a token. */
    val token: String?,
) {
    fun str(name: String): String? = body.get(name)?.takeUnless { it.isJsonNull }?.let {
        if (it.isJsonPrimitive) it.asString else it.toString()
    }

    fun int(name: String, default: Int = 0): Int = str(name)?.toDoubleOrNull()?.toInt() ?: default

    fun list(name: String): List<String> = body.get(name)?.takeIf { it.isJsonArray }?.asJsonArray
        ?.map { if (it.isJsonPrimitive) it.asString else it.toString() } ?: emptyList()

    /** The signed-in user; refused with 401 without a token, and 1001 when the token names no (enabled) user. */
    fun user(): User = token?.let { server.state.users[it]?.takeIf { user -> user.enabled }
        ?: throw Refusal(1001, "登录已失效，请重新登录") } ?: throw Refusal(401, "请先登录")
}

class TaoleServer(dataFile: File = defaultDataFile()) {

    companion object {
        val gson: Gson = GsonBuilder().serializeNulls().create()

        fun defaultDataFile(): File = listOf(File("stubs/server/data.json"), File("../stubs/server/data.json"))
            .firstOrNull { it.exists() } ?: File("stubs/server/data.json")

        /** Standalone: java ... TaoleServer [port] */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = TaoleServer().start(args.firstOrNull()?.toInt() ?: 8080)
            println("Replacement server at ${server.url}")
        }
    }

    val state = State(JsonParser.parseString(dataFile.readText(Charsets.UTF_8)).asJsonObject)

    /** Routes by normalised path (lower case, no leading "taole_app/", no slashes at the ends). */
    private val routes = HashMap<String, (Call) -> Any?>()

    /** orders/addorder/ by order_type: the type's rules, answering {orderId, ...}. */
    val addOrderTypes = HashMap<Int, (Call, User) -> Any?>()

    private var http: HttpServer? = null

    val url: String get() = "http://127.0.0.1:${http!!.address.port}/"

    init {
        contentRoutes()
        userRoutes()
        accountRoutes()
        catalogRoutes()
        homeRoutes()
        mallRoutes()
        marketRoutes()
        pointsRoutes()
        boxRoutes()
        orderRoutes()
    }

    fun route(path: String, handler: (Call) -> Any?) {
        routes[normalise(path)] = handler
    }

    fun start(port: Int = 0): TaoleServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        http = server
        return this
    }

    fun stop() {
        http?.stop(0)
        (http?.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
        http = null
    }

    private fun normalise(path: String): String = path.lowercase().replace(Regex("/+"), "/").trim('/')
        .removePrefix("taole_app/")

    private fun handle(exchange: HttpExchange) {
        try {
            // a path written with a leading slash ("//user/...") arrives read as an authority: it is the path's start
            val uri = exchange.requestURI
            val path = normalise((if (uri.scheme == null && uri.rawAuthority != null) "/" + uri.rawAuthority else "") + (uri.rawPath ?: ""))
            val query = parseForm(exchange.requestURI.rawQuery ?: "")
            when {
                path.startsWith("images/") -> return send(exchange, 200, "image/png", Images.png(path.substringAfter('/')))
                path == "app_rule" -> return send(exchange, 200, "text/html; charset=utf-8",
                    page(state.articleByKey(query["key"] ?: "") ?: "未找到"))
                path == "app_code" -> {
                    // the invitation activity and the inviter's code as the hub shows it (self_code)
                    val activity = state.scoreActivities.firstOrNull { it["Id"].asString == query["activityId"] }
                        ?: return send(exchange, 404, "text/html; charset=utf-8", page("活动不存在"))
                    return send(exchange, 200, "text/html; charset=utf-8", page("${activity["activity_name"].asString}：邀请好友，" +
                        "一起来淘乐，每邀请一位得${activityScore(activity)}积分<br>邀请码：${state.users[query["userId"]]?.detail()?.get("self_code") ?: ""}"))
                }
            }
            val raw = exchange.requestBody.readBytes()
            val (body, iv) = decodeBody(raw, exchange.requestHeaders.getFirst("Content-Type") ?: "")
            val tokenHeader = exchange.requestHeaders.getFirst("token")
            val reply = answer(path, query, body, tokenHeader, iv)
            // image addresses in the data file are written against {host}: this server
            val json = gson.toJson(mapOf("code" to reply.code, "msg" to reply.msg, "data" to reply.data)).replace("{host}", url)
            send(exchange, 200, "application/json; charset=utf-8", json.toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            e.printStackTrace()
            send(exchange, 500, "text/plain", (e.message ?: "error").toByteArray())
        }
    }

    /** Routes a decrypted request; routes that need a user refuse a token that names none (Call.user). */
    fun answer(path: String, query: Map<String, String>, body: JsonObject, tokenHeader: String?, iv: String?): Reply {
        // A GET with its payload in the query (user/geturbanrural/) sends the token encrypted with an IV it never
        // sends: such a token cannot be read, and the endpoint is public.
        val token = tokenHeader?.takeIf { it.isNotEmpty() && (iv != null || "iv" !in query) }?.let { header ->
            if (iv != null) AESUtils.decrypt(header, iv) ?: header else header
        }
        val handler = routes[path] ?: return Reply(404, "接口不存在: $path", null)
        return try {
            synchronized(state) {
                when (val result = handler(Call(this, path, query, body, token))) {
                    is Reply -> result
                    else -> Reply(200, "success", result)
                }
            }
        } catch (r: Refusal) {
            Reply(r.code, r.message ?: "", null)
        }
    }

    private fun decodeBody(bytes: ByteArray, contentType: String): Pair<JsonObject, String?> {
        if (contentType.startsWith("multipart/form-data")) return multipart(bytes, contentType.substringAfter("boundary=")) to null
        val raw = bytes.toString(Charsets.UTF_8)
        if (raw.isBlank()) return JsonObject() to null
        if (contentType.contains("x-www-form-urlencoded")) {
            return JsonObject().apply { parseForm(raw).forEach { (k, v) -> addProperty(k, v) } } to null
        }
        val parsed = JsonParser.parseString(raw)
        if (parsed.isJsonArray) return JsonObject().apply { add("items", parsed) } to null
        val json = parsed.asJsonObject
        val data = json.get("data")
        val iv = json.get("iv")
        if (json.size() == 2 && data != null && data.isJsonPrimitive && iv != null && iv.isJsonPrimitive) {
            val plain = AESUtils.decrypt(data.asString, iv.asString) ?: throw IllegalArgumentException("bad cipher")
            val element: JsonElement = JsonParser.parseString(plain)
            return (if (element.isJsonObject) element.asJsonObject else JsonObject().apply { add("items", element) }) to
                iv.asString
        }
        return json to null
    }

    /** A multipart/form-data body: each part by its name, a file part's bytes in Base64, a text part as its text. */
    private fun multipart(bytes: ByteArray, boundary: String): JsonObject = JsonObject().apply {
        String(bytes, Charsets.ISO_8859_1).split("--$boundary").forEach { part ->
            val head = part.substringBefore("\r\n\r\n")
            val name = Regex("; name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@forEach
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            addProperty(name, if ("filename=" in head) Base64.getEncoder().encodeToString(content) else content.toString(Charsets.UTF_8))
        }
    }

    private fun parseForm(text: String): Map<String, String> = text.split('&').filter { it.contains('=') }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun page(html: String): ByteArray =
        "<html><head><meta charset=\"utf-8\"></head><body>$html</body></html>".toByteArray(Charsets.UTF_8)

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
