/*
 * Encrypts outgoing API calls and decrypts their responses, then turns responses into the type the
 * caller asked for. requestStart decides for each API whether to encrypt. handleEncryptedRequest
 * then rebuilds the request with an AES-encrypted JSON body, or for one GET path with encrypted
 * query parameters, and encrypts the token header. requestSucceed reads the body and runs
 * tryDecryptResponse under the same encryption rule, then converts the text and checks HttpData
 * results. requestFail maps low-level exceptions to HttpException subclasses and opens the login
 * screen on a token failure. readCache and writeCache store results in MMKV, keyed by the API
 * object's Gson JSON.
 */
package com.quavobex.taole.http.model

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.util.Log

import androidx.lifecycle.LifecycleOwner

import com.google.gson.JsonSyntaxException
import com.hjq.gson.factory.GsonFactory
import com.hjq.http.config.IRequestApi
import com.hjq.http.config.IRequestHandler
import com.hjq.http.exception.CancelException
import com.hjq.http.exception.DataException
import com.hjq.http.exception.HttpException
import com.hjq.http.exception.NetworkException
import com.hjq.http.exception.ResponseException
import com.hjq.http.exception.ResultException
import com.hjq.http.exception.ServerException
import com.hjq.http.exception.TimeoutException
import com.hjq.http.exception.TokenException
import com.tencent.mmkv.MMKV
import com.quavobex.taole.R
import com.quavobex.taole.manager.ActivityManager
import com.quavobex.taole.ui.activity.login.PhoneCodeLoginActivity
import com.quavobex.taole.utils.AESUtils

import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Type
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * desc   : 网络请求处理类
 *
 */
class RequestHandler(private val application: Application) : IRequestHandler {

    /**
     * isGlobalEncryptionEnabled is the default for any API that does not implement EncryptedApi.
     * requestStart and requestSucceed both read it, so changing it switches request encryption and
     * response decryption together.
     */
    companion object {
        private const val TAG = "RequestHandler"

        /**
         * 全局加密开关
         * true: 默认开启加密，使用EncryptedApi接口可以精确控制
         * false: 默认关闭加密，只有特定接口会加密
         */
        val isGlobalEncryptionEnabled = true
    }

    /**
     * 缓存框架
     */
    private val mmkv: MMKV = MMKV.mmkvWithID("http_cache_id")

    /**
     * 请求开始（可以对请求参数、请求头做一些加密处理）
     */
    override fun requestStart(
        lifecycle: LifecycleOwner?,
        api: IRequestApi?,
        builder: Request.Builder?
    ): Request {
        // A null api skips the encryption decision and goes straight to the library's default
        // request.
        if (api != null) {
            // 检查是否需要加密
            val needEncryption = if (api is EncryptedApi) {
                // 如果实现了EncryptedApi接口，使用接口声明
                val encrypted = api.needEncryption()
                Log.d(TAG, "EncryptedApi接口，needEncryption()=$encrypted: ${api.javaClass.simpleName}")
                encrypted
            } else {
                // 普通API，跟随全局开关
                Log.d(TAG, "普通API，跟随全局开关($isGlobalEncryptionEnabled): ${api.javaClass.simpleName}")
                // While the global flag is true, every API that does not implement EncryptedApi is
                // encrypted.
                isGlobalEncryptionEnabled
            }

            // 需要加密时，对API进行加密处理
            if (needEncryption) {
                Log.d(TAG, "开始处理加密API: ${api.javaClass.simpleName}")
                // handleEncryptedRequest returns its own rebuilt Request, so super.requestStart is
                // reached only through its fallbacks.
                return handleEncryptedRequest(api, builder, lifecycle)
            }

            Log.d(TAG, "跳过加密处理: ${api.javaClass.simpleName}")
        }

        // 默认返回原始请求
        return super.requestStart(lifecycle, api, builder)
    }

    /**
     * 处理加密API请求
     */
    private fun handleEncryptedRequest(
        api: IRequestApi?,
        builder: Request.Builder?,
        lifecycle: LifecycleOwner?
    ): Request {
        // Any exception during the rebuild, including one from building the original request, ends
        // at the super.requestStart fallback at the bottom.
        try {
            val className = api?.javaClass?.simpleName

            Log.d(TAG, "检测到加密API: $className")

            // 从api中提取原始JSON参数
            val rawJson = try {
                // 尝试调用toJsonObject()方法
                val getJsonMethod = api?.javaClass?.getDeclaredMethod("toJsonObject")
                // getDeclaredMethod finds only a no-argument toJsonObject declared on the API's
                // own class, not an inherited one. Otherwise NoSuchMethodException leads to Gson
                // serialization of the whole API object.
                val result = getJsonMethod?.invoke(api)

                // 如果返回JSONObject，转换为String
                if (result is JSONObject) {
                    result.toString()
                } else {
                    // A toJsonObject result that is not a JSONObject, including null, is ignored
                    // and Gson is used instead.
                    GsonFactory.getSingletonGson().toJson(api)
                }
            } catch (e: NoSuchMethodException) {
                // 如果没有toJsonObject方法，使用Gson序列化
                Log.d(TAG, "$className 没有toJsonObject方法，使用Gson序列化")
                GsonFactory.getSingletonGson().toJson(api)
            } catch (e: Exception) {
                // 其他异常也使用Gson序列化
                Log.w(TAG, "调用toJsonObject失败，使用Gson: ${e.message}")
                val gson = GsonFactory.getSingletonGson()
                if (api == null) {
                    // This return leaves handleEncryptedRequest entirely and sends the unencrypted
                    // default request.
                    return super.requestStart(lifecycle, api, builder)
                }
                gson.toJson(api)
            }

            Log.d(TAG, "原始JSON: $rawJson")

            // 使用AES加密
            val encryptResult = AESUtils.encrypt(rawJson)
            // The iv returned with this ciphertext is reused below to encrypt the token, so the
            // body and the token share one iv.
            if (encryptResult != null) {
                // 创建标准格式的请求数据
                val clientData = AESUtils.ClientRequestData(
                    encryptResult.data,
                    encryptResult.iv
                )
                // For example, data "abc" and iv "xyz" give the body {"data":"abc","iv":"xyz"}.
                val requestBodyJson = """{"data":"${clientData.data}","iv":"${clientData.iv}"}"""

                Log.d(TAG, "AES加密成功，密文长度: ${encryptResult.data.length}")

                // 获取原请求的所有header
                val originalRequest = builder?.build()
                // A fresh builder is used, so only what is copied explicitly below carries over
                // from the original request: the URL, the headers and the method.
                val newBuilder = Request.Builder()

                // 将API的正确URL设置到新构建器中
                if (originalRequest != null) {
                    val apiUrl = originalRequest.url()
                    // If no URL is set here, building the new request later throws, and the outer
                    // catch falls back to the default request.
                    if (apiUrl != null) {
                        newBuilder.url(apiUrl)
                        Log.d(TAG, "设置请求URL: $apiUrl")
                    }
                }

                // 创建请求体
                val mediaType = MediaType.get("application/json; charset=utf-8")
                // This body is attached only for methods other than GET; both GET branches build
                // without it.
                val requestBody = RequestBody.create(mediaType, requestBodyJson)

                // 处理token加密
                val originalHeaders = originalRequest?.headers()

                // 先提取加密后的token
                val encryptedToken = if (originalHeaders != null) {
                    // Only the first token header with a non-empty value is used, because of the
                    // break. If the only token header is empty, tokenValue stays null and no token
                    // is sent, since the copy loop drops every token header.
                    var tokenValue: String? = null
                    for (i in 0 until originalHeaders.size()) {
                        val name = originalHeaders.name(i)
                        val value = originalHeaders.value(i)
                        if (name.equals("token", ignoreCase = true) && value.isNotEmpty()) {
                            // The token is encrypted with the body's iv. If that encryption
                            // returns null, the plain token is sent instead.
                            val encryptedTokenBase64 = AESUtils.encryptToBase64(value, encryptResult.iv)
                            if (encryptedTokenBase64 != null) {
                                Log.d(TAG, "token加密成功，原始长度: ${value.length}, base64长度: ${encryptedTokenBase64.length}")
                                tokenValue = encryptedTokenBase64
                            } else {
                                Log.w(TAG, "token加密失败，使用原始token")
                                tokenValue = value
                            }
                            break
                        }
                    }
                    tokenValue
                } else {
                    null
                }

                // 复制除token外的所有原请求header
                if (originalHeaders != null) {
                    for (i in 0 until originalHeaders.size()) {
                        val name = originalHeaders.name(i)
                        val value = originalHeaders.value(i)

                        // Token headers are left out here because the single, possibly encrypted,
                        // token is added once below.
                        if (!name.equals("token", ignoreCase = true)) {
                            newBuilder.addHeader(name, value)
                        }
                    }
                }

                // 添加加密后的token（如果有）
                if (encryptedToken != null) {
                    newBuilder.addHeader("token", encryptedToken)
                    Log.d(TAG, "已添加加密token到请求头")
                }

                // 获取请求方法，如果没有则默认为POST
                val method = originalRequest?.method() ?: "POST"
                // The method, and so which branch below builds the request, comes from the
                // original request. POST is used only when there was no original request.
                Log.d(TAG, "使用原始请求方法: $method")

                // 根据请求方法设置请求体
                val finalRequest = when {
                    // Both GET branches build a request with no body, because OkHttp rejects a
                    // body on GET.
                    method.equals("GET", ignoreCase = true) -> {
                        // 检查URL是否是geturbanrural
                        val apiUrl = originalRequest?.url()
                        // A null URL gives an empty path, which takes the plain GET branch.
                        val path = apiUrl?.encodedPath() ?: ""

                        // For a path containing geturbanrural in any case, the serialized API
                        // parameters are not sent. The query carries an encryption of the literal
                        // "[]" instead.
                        if (path.contains("geturbanrural", ignoreCase = true)) {
                            Log.d(TAG, "GET请求 geturbanrural 接口，将加密数据放在URL参数中")

                            try {
                                // 添加加密参数到URL（空数组）
                                // 确保原始数据是空数组的标准JSON格式
                                val originalJsonStr = "[]"
                                // 加密空数组
                                val encryptDataResult = AESUtils.encrypt(originalJsonStr)

                                if (encryptDataResult != null) {
                                    val encryptedDataStr = encryptDataResult.data
                                    val iv = encryptDataResult.iv
                                    // header() replaces the token added earlier, which used the
                                    // body's iv, with one encrypted under this new iv, so the
                                    // token matches the iv placed in the URL. If encryptToBase64
                                    // returns null, the earlier token stays.
                                    originalRequest?.headers("token")?.firstOrNull { it.isNotEmpty() }?.let { t ->
                                        AESUtils.encryptToBase64(t, iv)?.let { newBuilder.header("token", it) }
                                    }

                                    // The original query parameters are kept, and data and iv are
                                    // appended after them.
                                    val newUrl = apiUrl?.newBuilder()
                                        ?.addQueryParameter("data", encryptedDataStr)
                                        ?.addQueryParameter("iv", iv)
                                        ?.build()

                                    // 检查URL是否构建成功
                                    if (newUrl != null) {
                                        Log.d(TAG, "geturbanrural GET请求使用空数组作为data参数")
                                        Log.d(TAG, "geturbanrural GET请求加密参数已添加到URL")
                                        Log.d(TAG, "geturbanrural 最终URL: $newUrl")
                                        newBuilder.url(newUrl).method("GET", null).build()
                                    } else {
                                        // On any failure in this branch the original built request
                                        // is returned as it is, with its unencrypted form and
                                        // original token.
                                        Log.e(TAG, "构建 geturbanrural URL 失败")
                                        // 如果URL构建失败，使用原始请求
                                        originalRequest ?: return super.requestStart(lifecycle, api, builder)
                                    }
                                } else {
                                    Log.e(TAG, "空数组加密失败")
                                    // 如果加密失败，使用原始请求
                                    originalRequest ?: return super.requestStart(lifecycle, api, builder)
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "geturbanrural GET请求URL加密失败: ${e.message}")
                                originalRequest ?: return super.requestStart(lifecycle, api, builder)
                            }
                        } else {
                            // 其他GET请求：完全不加密，不添加体，直接使用原始URL
                            Log.d(TAG, "GET请求非 geturbanrural 接口，不加密，不设置请求体")
                            // 获取完整URL，不修改
                            val fullUrl = apiUrl
                            Log.d(TAG, "其他GET请求最终URL: $fullUrl")

                            // 简单构建请求，不添加任何加密相关内容
                            newBuilder.removeHeader("token")
                            // Plain GETs drop the token added earlier and restore every original
                            // token header value unchanged. So on GET, only the geturbanrural
                            // branch sends an encrypted token.
                            originalRequest?.headers("token")?.forEach { newBuilder.addHeader("token", it) }
                            newBuilder.method("GET", null).build()
                        }
                    }
                    else -> {
                        // POST、PUT、DELETE等：原始加密逻辑
                        Log.d(TAG, "非GET请求，设置加密请求体")
                        // Every method other than GET, including the POST default, gets the
                        // encrypted JSON body.
                        newBuilder
                            .method(method, requestBody)
                            .addHeader("Content-Type", "application/json")
                            .build()
                    }
                }

                return finalRequest
            } else {
                // A null result from encrypt falls through to the default request below.
                Log.e(TAG, "AES加密失败，使用原始请求")
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理加密请求失败: ${e.message}")
        }

        // 加密失败时使用原始请求
        return super.requestStart(lifecycle, api, builder)
    }

    /**
     * 请求成功（可以根据httpData进行一些自定义的操作）
     */
    override fun requestSucceed(
        lifecycle: LifecycleOwner,
        api: IRequestApi,
        response: Response,
        type: Type
    ): Any? {
        // 如果是返回 Response 对象则直接返回
        if (Response::class.java == type) {
            // Response is returned before the success check, so a caller asking for Response also
            // receives non-2xx responses.
            return response
        }

        // 如果不是成功的响应才进行手动抛出异常
        if (!response.isSuccessful) {
            // For example, a 500 with message "Internal Server Error" becomes the localized error
            // text followed by "，responseCode：500，message：Internal Server Error".
            throw ResponseException(
                application.getString(R.string.http_response_error) +
                "，responseCode：" + response.code() + "，message：" + response.message(),
                response
            )
        }

        // 如果是返回 Headers 对象则直接返回
        if (Headers::class.java == type) {
            return response.headers()
        }

        // A missing body yields null for every requested type except Response and Headers.
        val body = response.body() ?: return null

        // 如果是返回 InputStream 对象则直接返回
        if (InputStream::class.java == type) {
            // Streams are returned undecrypted, before the body is read as a string.
            return body.byteStream()
        }

        var bodyString: String
        try {
            // body.string() reads the body once; everything below works on this string.
            bodyString = body.string()
        } catch (e: IOException) {
            throw DataException(application.getString(R.string.http_data_explain_error), e)
        }

        // 检查是否需要解密
        val needDecryption = if (api is EncryptedApi) {
            // 如果实现了EncryptedApi接口，使用接口声明
            val decrypted = api.needEncryption()
            Log.d(TAG, "EncryptedApi接口，needEncryption()=$decrypted，解密响应: ${api.javaClass.simpleName}")
            decrypted
        } else {
            // 普通API，跟随全局开关
            Log.d(TAG, "普通API，跟随全局开关($isGlobalEncryptionEnabled)，解密响应: ${api.javaClass.simpleName}")
            isGlobalEncryptionEnabled
        }

        // 需要解密时，尝试解密响应
        if (needDecryption) {
            Log.d(TAG, "尝试解密响应: ${api.javaClass.simpleName}")
            // This uses the same rule as requestStart, so an API whose request was encrypted also
            // has its response decrypted. tryDecryptResponse returns unencrypted or unexpected
            // text unchanged.
            bodyString = tryDecryptResponse(bodyString)
        } else {
            Log.d(TAG, "跳过响应解密: ${api.javaClass.simpleName}")
        }

        Log.d(TAG, "响应数据: $bodyString")

        // 如果是返回 String 类型则直接返回
        if (String::class.java == type) {
            // String callers get the text after decryption, not the raw body.
            return bodyString
        }

        // 如果是 JSONObject 类型则直接返回
        if (JSONObject::class.java == type) {
            try {
                return JSONObject(bodyString)
            } catch (e: JSONException) {
                throw DataException(application.getString(R.string.http_data_explain_error), e)
            }
        }

        // 如果是 JSONArray 类型则直接返回
        if (JSONArray::class.java == type) {
            try {
                return JSONArray(bodyString)
            } catch (e: JSONException) {
                throw DataException(application.getString(R.string.http_data_explain_error), e)
            }
        }

        // 解析出来的数据实体类
        val data: Any? = try {
            // All other types are parsed with the shared Gson, and only JsonSyntaxException is
            // turned into DataException.
            GsonFactory.getSingletonGson().fromJson<Any?>(bodyString, type)
        } catch (e: JsonSyntaxException) {
            throw DataException(application.getString(R.string.http_data_explain_error), e)
        }

        // 判断自定义的 HttpData 是否执行成功
        if (data is HttpData<*>) {
            // HttpData results are checked in order. Success returns the object. A token failure
            // throws TokenException, which requestFail turns into a redirect to login. Anything
            // else throws ResultException with the server message and the object.
            when {
                (data as HttpData<*>).isRequestSucceed() -> {
                    return data
                }
                (data as HttpData<*>).isTokenFailure() -> {
                    throw TokenException(application.getString(R.string.http_token_error))
                }
                else -> {
                    throw ResultException((data as HttpData<*>).message, data as HttpData<*>)
                }
            }
        }
        // Results that are not HttpData are returned without any success check.
        return data
    }

    /**
     * 请求失败（可以根据失败的异常进行一些自定义操作）
     */
    override fun requestFail(
        lifecycle: LifecycleOwner,
        api: IRequestApi,
        e: Exception
    ): Exception {
        // 不对已知的异常进行处理
        if (e is HttpException) {
            // Known HttpException subclasses pass through unchanged. Only TokenException also
            // triggers navigation.
            if (e is TokenException) {
                val application = ActivityManager.getInstance().getApplication()
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // application context, not from an activity.
                val intent = Intent(application, PhoneCodeLoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                application.startActivity(intent)
                ActivityManager.getInstance().finishAllActivities(PhoneCodeLoginActivity::class.java)
            }
            return e
        }

        // 判断错误类型
        return when (e) {
            is SocketTimeoutException ->
                TimeoutException(application.getString(R.string.http_server_out_time), e)
            is UnknownHostException -> {
                // An UnknownHostException is read two ways. With a connected active network it is
                // treated as a server error; with no network, or a disconnected one, it is a
                // network error.
                val networkInfo =
                    (application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
                if (networkInfo != null && networkInfo.isConnected) {
                    ServerException(application.getString(R.string.http_server_error), e)
                } else {
                    // SocketTimeoutException and UnknownHostException are IOExceptions, so their
                    // cases must stay above the general IOException case. That case maps every
                    // other I/O error to a CancelException with an empty message.
                    NetworkException(application.getString(R.string.http_network_error), e)
                }
            }
            is IOException ->
                CancelException("", e)
            else ->
                HttpException(e.message, e)
        }
    }

    /**
     * 读取缓存
     */
    override fun readCache(
        lifecycle: LifecycleOwner,
        api: IRequestApi,
        type: Type
    ): Any? {
        // The key is the API object's full Gson JSON, so two calls share a cache entry only when
        // all of their serialized fields match.
        val cacheKey = GsonFactory.getSingletonGson().toJson(api)
        val cacheValue = mmkv.getString(cacheKey, null)

        // A null, empty or "{}" stored value counts as a miss and returns null.
        if (cacheValue != null && "" != cacheValue && "{}" != cacheValue) {
            Log.d(TAG, "---------- cacheKey ----------")
            Log.d(TAG, "cacheKey: $cacheKey")
            Log.d(TAG, "---------- cacheValue ----------")
            Log.d(TAG, "cacheValue: $cacheValue")
            // fromJson may throw for a stored value that does not fit type; nothing here catches
            // that.
            return GsonFactory.getSingletonGson().fromJson(cacheValue, type)
        }
        return null
    }

    /**
     * 写入缓存
     */
    override fun writeCache(
        lifecycle: LifecycleOwner,
        api: IRequestApi,
        response: Response,
        result: Any?
    ): Boolean {
        val cacheKey = GsonFactory.getSingletonGson().toJson(api)
        // A null result serializes to the text "null", which passes the check below.
        val cacheValue = GsonFactory.getSingletonGson().toJson(result)

        // An empty or "{}" serialization is not written, and the method returns false.
        return if (cacheValue != null && "" != cacheValue && "{}" != cacheValue) {
            Log.d(TAG, "---------- cacheKey ----------")
            Log.d(TAG, "cacheKey: $cacheKey")
            Log.d(TAG, "---------- cacheValue ----------")
            Log.d(TAG, "cacheValue: $cacheValue")
            // The commit() result is returned as the outcome of the write.
            mmkv.putString(cacheKey, cacheValue).commit()
        } else {
            false
        }
    }

    /**
     * 尝试解密响应数据
     */
    private fun tryDecryptResponse(responseText: String): String {
        try {
            // Example: {"code":200,"msg":"ok","data":{"ciphertext":"…","iv":"…"}} becomes
            // {"code":200,"msg":"ok","data":<decrypted value>}. Any other top-level fields are
            // dropped.
            val jsonObject = JSONObject(responseText)

            // 检查是否是标准响应格式：{code, data: {ciphertext, iv}, msg}
            if (jsonObject.has("code") && jsonObject.has("data") && jsonObject.has("msg")) {
                // getJSONObject throws JSONException when data is a string, an array or null. The
                // catch below then returns the original text, so such responses pass through
                // unchanged.
                val data = jsonObject.getJSONObject("data")

                // 检查是否有ciphertext和iv字段（加密标记）
                if (data.has("ciphertext") && data.has("iv")) {
                    val ciphertext = data.getString("ciphertext")
                    val iv = data.getString("iv")

                    Log.d(TAG, "检测到加密响应数据，开始解密...")
                    Log.d(TAG, "密文长度: ${ciphertext.length}, IV: $iv")

                    // 解密ciphertext
                    val decryptedText = try {
                        AESUtils.decrypt(ciphertext, iv)
                    } catch (e: Exception) {
                        Log.e(TAG, "AES解密调用失败: ${e.message}")
                        null
                    }

                    if (decryptedText != null) {
                        Log.d(TAG, "响应解密成功，解密数据长度: ${decryptedText.length}")

                        // 构建解密后的响应
                        val resultObject = JSONObject()
                        // getInt also accepts a numeric string. A non-numeric code throws
                        // JSONException, and the original text is returned.
                        resultObject.put("code", jsonObject.getInt("code"))
                        resultObject.put("msg", jsonObject.getString("msg"))

                        // 尝试将decryptedText解析为JSON，如果是有效的JSON就作为对象，否则作为字符串
                        try {
                            // Decrypted text of the form {...} becomes an object and [...] becomes
                            // an array. Anything else, such as 42 or ok, is stored as a string,
                            // because both JSON parses fail.
                            val decryptedJson = JSONObject(decryptedText)
                            resultObject.put("data", decryptedJson)
                            Log.d(TAG, "解密数据解析为JSON对象成功")
                        } catch (e: JSONException) {
                            // 如果不是有效的JSON，尝试解析为JSONArray
                            try {
                                val decryptedArray = JSONArray(decryptedText)
                                resultObject.put("data", decryptedArray)
                                Log.d(TAG, "解密数据解析为JSON数组成功")
                            } catch (e2: JSONException) {
                                // 如果都不是，作为字符串处理
                                resultObject.put("data", decryptedText)
                                Log.d(TAG, "解密数据作为字符串处理")
                            }
                        }

                        // The rebuilt text replaces the body string in requestSucceed, so callers
                        // parse the decrypted data in place of the ciphertext wrapper.
                        return resultObject.toString()
                    } else {
                        // When decrypt returns null or throws, the wrapped ciphertext response is
                        // returned and parsed as it is.
                        Log.e(TAG, "响应解密失败，返回原始数据")
                    }
                }
            }

            // 如果不是加密数据或解密失败，返回原始响应
            return responseText

        } catch (e: JSONException) {
            // 如果不是JSON格式，直接返回原始响应
            Log.d(TAG, "响应不是JSON格式，跳过解密: ${e.message}")
        } catch (e: Exception) {
            // Exceptions do not escape this method; every failure path returns the original text.
            Log.e(TAG, "解密响应时发生异常: ${e.message}")
        }

        return responseText
    }
}
