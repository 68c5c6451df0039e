/*
 * Runs logged demonstrations of AESUtils. Each example builds a payload as JSON with one shared
 * Gson instance, encrypts it into a Base64 ciphertext and IV pair, and may wrap that pair in a
 * ClientRequestData or ServerResponse shape. It then decrypts and reparses the payload, logging
 * every stage under one tag. The client side and the simulated server side both call the same
 * AESUtils methods, so a round trip succeeds only when encrypt and decrypt use matching keys,
 * whether that is the default or a key passed explicitly. runAllExamples runs the examples only
 * after AESUtils.testEncryptDecrypt passes, and decryptServerResponse is the one reusable entry
 * point that turns a raw response string into plaintext or null.
 */
package com.quavobex.taole.utils

import android.util.Log
import com.google.gson.Gson

object AESUsageExample {
    
    private const val TAG = "AESUsageExample"

    /**
     * One Gson instance is reused by every example, both to serialize the sample maps and to parse
     * decrypted text back into maps.
     */
    private val gson = Gson()

    /**
     * 示例1：客户端发送加密请求
     */
    fun exampleClientRequest() {
        Log.d(TAG, "=== 客户端发送加密请求示例 ===")
        
        // 1. 原始请求数据
        val requestData = mapOf(
            "username" to "testuser",
            "password" to "123456",
            "deviceId" to "android_device_001"
        )
        // The map from mapOf keeps insertion order, so Gson writes the keys as username, password,
        // deviceId.
        val jsonData = gson.toJson(requestData)
        Log.d(TAG, "原始数据: $jsonData")
        
        // 2. 使用AESUtils加密
        val encryptedRequest = AESUtils.createClientRequest(jsonData)
        // createClientRequest reports failure as null, so data and iv are read only in the
        // non-null branch.
        if (encryptedRequest != null) {
            Log.d(TAG, "加密后的请求数据:")
            Log.d(TAG, "  data: ${encryptedRequest.data}")
            Log.d(TAG, "  iv: ${encryptedRequest.iv}")
            
            // 3. 将加密后的数据转换为JSON（这是要发送给服务器的数据）
            val requestJson = gson.toJson(encryptedRequest)
            Log.d(TAG, "发送给服务器的JSON: $requestJson")
        } else {
            Log.e(TAG, "加密失败")
        }
    }
    
    /**
     * 示例2：客户端解析服务器响应
     */
    fun exampleParseServerResponse() {
        Log.d(TAG, "=== 客户端解析服务器加密响应示例 ===")
        
        // 模拟服务器返回的加密数据
        val serverOriginalData = mapOf(
            "userId" to "U123456789",
            "token" to "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9...",
            "userInfo" to mapOf(
                "nickname" to "测试用户",
                "avatar" to "https://example.com/avatar.jpg"
            )
        )
        val serverJsonData = gson.toJson(serverOriginalData)
        Log.d(TAG, "服务器原始响应数据: $serverJsonData")
        
        // 模拟服务器端加密
        val serverEncrypted = AESUtils.encrypt(serverJsonData)
        // The server's encryption is simulated with the same encrypt call, and its data field is
        // copied by hand into the ciphertext field of ServerEncryptedData.
        if (serverEncrypted != null) {
            val serverResponse = AESUtils.ServerResponse(
                code = 200,
                msg = "success",
                data = AESUtils.ServerEncryptedData(
                    ciphertext = serverEncrypted.data,
                    iv = serverEncrypted.iv
                )
            )
            
            Log.d(TAG, "服务器返回的加密响应:")
            Log.d(TAG, "  code: ${serverResponse.code}")
            Log.d(TAG, "  msg: ${serverResponse.msg}")
            Log.d(TAG, "  data.ciphertext: ${serverResponse.data.ciphertext}")
            Log.d(TAG, "  data.iv: ${serverResponse.data.iv}")
            
            // 客户端解析响应
            val decryptedData = AESUtils.parseServerResponse(serverResponse)
            if (decryptedData != null) {
                Log.d(TAG, "解密后的数据: $decryptedData")
                
                // 解析业务数据
                try {
                    // A top-level JSON array or malformed text throws here, and the catch turns
                    // that into a log line; a key missing from the parsed map yields null instead
                    // of an error.
                    val userInfo = gson.fromJson(decryptedData, Map::class.java)
                    Log.d(TAG, "解析后的用户ID: ${userInfo["userId"]}")
                    Log.d(TAG, "解析后的token: ${userInfo["token"]}")
                } catch (e: Exception) {
                    Log.e(TAG, "解析JSON失败: ${e.message}")
                }
            } else {
                Log.e(TAG, "解密失败")
            }
        } else {
            Log.e(TAG, "服务器端加密失败")
        }
    }
    
    /**
     * 示例3：手动加密解密示例
     */
    fun exampleManualEncryptDecrypt() {
        Log.d(TAG, "=== 手动加密解密示例 ===")
        
        // Chinese characters mixed with punctuation exercise the conversion between text and
        // bytes, and the equality check below is true only if decrypt returns exactly this string.
        val originalText = "这是一段需要加密的中文测试数据，包含特殊字符：!@#$%^&*()"
        Log.d(TAG, "原始数据: $originalText")
        
        // 加密
        val encryptedData = AESUtils.encrypt(originalText)
        if (encryptedData != null) {
            Log.d(TAG, "加密成功:")
            Log.d(TAG, "  密文: ${encryptedData.data}")
            Log.d(TAG, "  IV: ${encryptedData.iv}")
            
            // 解密
            val decryptedText = AESUtils.decrypt(encryptedData.data, encryptedData.iv)
            if (decryptedText != null) {
                Log.d(TAG, "解密成功: $decryptedText")
                Log.d(TAG, "数据一致性检查: ${originalText == decryptedText}")
            } else {
                Log.e(TAG, "解密失败")
            }
        } else {
            Log.e(TAG, "加密失败")
        }
    }
    
    /**
     * 示例4：生成新密钥并用其加密解密
     */
    fun exampleGenerateKey() {
        Log.d(TAG, "=== 生成新密钥示例 ===")
        
        // 生成新的密钥
        val newKey = AESUtils.generateBase64Key()
        Log.d(TAG, "新生成的Base64密钥: $newKey")
        // This counts Base64 characters, not key bytes: for example, a 32-byte key encodes to 4 ×
        // ceil(32 / 3) = 44 characters including padding.
        Log.d(TAG, "密钥长度: ${newKey.length} 字符")
        
        // 使用新密钥加密
        val testData = "使用新密钥加密的测试数据"
        // The generated key is passed explicitly to both encrypt and decrypt, so the pair uses
        // matching keys rather than the default.
        val encrypted = AESUtils.encrypt(testData, newKey)
        if (encrypted != null) {
            Log.d(TAG, "使用新密钥加密成功")
            
            // 使用新密钥解密
            val decrypted = AESUtils.decrypt(encrypted.data, encrypted.iv, newKey)
            if (decrypted != null) {
                Log.d(TAG, "使用新密钥解密成功: $decrypted")
                Log.d(TAG, "数据一致性检查: ${testData == decrypted}")
            } else {
                Log.e(TAG, "使用新密钥解密失败")
            }
        } else {
            Log.e(TAG, "使用新密钥加密失败")
        }
    }
    
    /**
     * 示例5：短信验证码登录数据加密
     * 使用AESUtils加密登录数据，并解密验证
     */
    fun exampleSmsLoginEncryption() {
        Log.d(TAG, "=== 短信验证码登录数据加密示例 ===")
        
        // 模拟登录数据
        val loginData = mapOf(
            "data" to mapOf(
                "code" to 8888,  // 验证码
                "phone_number" to "13800000000"  // 手机号
            ),
            "login_type" to "sms_code"  // 登录类型
        )
        val jsonData = gson.toJson(loginData)
        Log.d(TAG, "原始登录数据: $jsonData")
        
        // 使用AESUtils加密登录数据
        val encrypted = AESUtils.encrypt(jsonData)
        if (encrypted != null) {
            Log.d(TAG, "登录数据加密成功:")
            Log.d(TAG, "  密文长度: ${encrypted.data.length} 字符")
            Log.d(TAG, "  密文: ${encrypted.data}")
            Log.d(TAG, "  IV: ${encrypted.iv}")
            
            // 生成发送给服务器的请求数据
            val requestData = AESUtils.ClientRequestData(
                data = encrypted.data,
                iv = encrypted.iv
            )
            // ClientRequestData is filled from the encrypt result by hand, giving the same data
            // and iv pair that the createClientRequest result carries in the other examples.
            val requestJson = gson.toJson(requestData)
            Log.d(TAG, "发送给服务器的加密请求:")
            Log.d(TAG, requestJson)
            
            // 模拟服务器端解密
            val decrypted = AESUtils.decrypt(encrypted.data, encrypted.iv)
            if (decrypted != null) {
                Log.d(TAG, "服务器端解密成功: $decrypted")
                // Plain string equality passes only if the decrypted text matches Gson's output
                // exactly, including key order and whitespace.
                Log.d(TAG, "数据完整性验证: ${if (jsonData == decrypted) "通过" else "失败"}")
                
                // 解析解密后的数据（服务器端需要这样处理）
                try {
                    // Gson reads untyped JSON numbers as Double, so the integer code comes back
                    // and logs as 8888.0. The nested as? casts give null rather than throwing when
                    // a field is absent or has the wrong type.
                    val decryptedMap = gson.fromJson(decrypted, Map::class.java) as Map<String, Any>
                    val loginDataMap = decryptedMap["data"] as? Map<String, Any>
                    val loginType = decryptedMap["login_type"] as? String
                    
                    Log.d(TAG, "解析结果:")
                    Log.d(TAG, "  登录类型: $loginType")
                    if (loginDataMap != null) {
                        Log.d(TAG, "  验证码: ${loginDataMap["code"]}")
                        Log.d(TAG, "  手机号: ${loginDataMap["phone_number"]}")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "解析解密数据失败: ${e.message}")
                }
            } else {
                Log.e(TAG, "服务器端解密失败")
            }
        } else {
            Log.e(TAG, "登录数据加密失败")
        }
    }
    
    /**
     * 示例6：完整短信登录通信流程
     * 包括客户端加密、服务器端解密、处理、加密响应、客户端解密
     */
    fun exampleSmsLoginFullFlow() {
        // Each stage runs only if the previous one returned non-null, so the first failure logs
        // its own error and skips every later stage, while the closing log line prints in every
        // case.
        Log.d(TAG, "=== 完整短信登录加密通信流程示例 ===")
        
        // 1. 客户端准备登录数据
        Log.d(TAG, "--- 客户端操作 ---")
        val loginData = mapOf(
            "data" to mapOf(
                "code" to 8888,
                "phone_number" to "13800000000"
            ),
            "login_type" to "sms_code"
        )
        val jsonRequest = gson.toJson(loginData)
        Log.d(TAG, "客户端原始请求: $jsonRequest")
        
        // 2. 客户端加密请求
        val encryptedRequest = AESUtils.createClientRequest(jsonRequest)
        if (encryptedRequest != null) {
            Log.d(TAG, "客户端加密请求成功")
            Log.d(TAG, "发送到服务器: ${gson.toJson(encryptedRequest)}")
            
            // 3. 模拟服务器端接收和解密
            Log.d(TAG, "--- 服务器操作（模拟） ---")
            // The simulated server calls decrypt without a key, so success needs the default key
            // to match the one createClientRequest encrypted with.
            val decryptedClientRequest = AESUtils.decrypt(
                encryptedRequest.data,
                encryptedRequest.iv
            )
            
            if (decryptedClientRequest != null) {
                Log.d(TAG, "服务器解密客户端请求成功: $decryptedClientRequest")
                
                // 4. 服务器处理登录逻辑（模拟返回用户信息）
                val mockServerResponse = mapOf(
                    "success" to true,
                    "message" to "登录成功",
                    "user_info" to mapOf(
                        "user_id" to "U123456789",
                        "phone" to "13800000000",
                        "token" to "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9.example.token",
                        "expires_in" to 7200
                    )
                )
                val mockResponseJson = gson.toJson(mockServerResponse)
                Log.d(TAG, "服务器响应数据: $mockResponseJson")
                
                // 5. 服务器加密响应
                val encryptedResponse = AESUtils.encrypt(mockResponseJson)
                if (encryptedResponse != null) {
                    val serverResponse = AESUtils.ServerResponse(
                        code = 200,
                        msg = "success",
                        data = AESUtils.ServerEncryptedData(
                            ciphertext = encryptedResponse.data,
                            iv = encryptedResponse.iv
                        )
                    )
                    Log.d(TAG, "服务器加密响应成功")
                    Log.d(TAG, "返回给客户端: ${gson.toJson(serverResponse)}")
                    
                    // 6. 客户端接收并解密响应
                    Log.d(TAG, "--- 客户端接收响应 ---")
                    val clientDecrypted = AESUtils.parseServerResponse(serverResponse)
                    if (clientDecrypted != null) {
                        Log.d(TAG, "客户端解密服务器响应成功: $clientDecrypted")
                        
                        // 7. 客户端解析登录结果
                        try {
                            // After this parse, expires_in reads as 7200.0 and success as a
                            // Boolean, because Gson maps JSON numbers to Double and true to
                            // Boolean.
                            val responseMap = gson.fromJson(clientDecrypted, Map::class.java) as Map<String, Any>
                            val success = responseMap["success"] as? Boolean
                            val message = responseMap["message"] as? String
                            val userInfo = responseMap["user_info"] as? Map<String, Any>
                            
                            Log.d(TAG, "登录处理结果:")
                            Log.d(TAG, "  成功状态: $success")
                            Log.d(TAG, "  消息: $message")
                            if (userInfo != null) {
                                Log.d(TAG, "  用户ID: ${userInfo["user_id"]}")
                                Log.d(TAG, "  手机号: ${userInfo["phone"]}")
                                Log.d(TAG, "  Token: ${userInfo["token"]}")
                                Log.d(TAG, "  过期时间: ${userInfo["expires_in"]}秒")
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "解析登录响应失败: ${e.message}")
                        }
                    } else {
                        Log.e(TAG, "客户端解密服务器响应失败")
                    }
                } else {
                    Log.e(TAG, "服务器加密响应失败")
                }
            } else {
                Log.e(TAG, "服务器解密客户端请求失败")
            }
        } else {
            Log.e(TAG, "客户端加密请求失败")
        }
        
        Log.d(TAG, "完整短信登录加密通信流程示例结束")
    }
    
    /**
     * 示例7：解密真实服务器返回数据
     */
    fun exampleDecryptRealServerResponse() {
        Log.d(TAG, "=== 解密真实服务器返回数据示例 ===")
        
        // 服务器返回数据样本
        val serverResponseJson = """
        {
          "code": 200,
          "data": {
            "ciphertext": "ULJz3QezV3PRNu4FD9gj3rT2CwSb5DV3aKlaX+lLPk6ZRe0kregScQyciu/ueuOE+SRE1toVV3fMv97z7blryKy1XooBV3wXtZEIk3cCdE08DTneUQXViSiUQcxwHxNTQUAafVCX0o0fq9jxe9QZlUgqURKCFt0WYswWM9hHOJJqfOgljy5lVSuIMbTv2e6EC2w+EUG12PicwgFNtwrjAHhLF5BaNZfB2yq1jebSECknEw2Yjpp9ZdmLI/69t/+2MHlWhQ/qkEy+osm2fGFGktw7yruX78mYW3fDZ5NJabXHjQcmBpYXCe0X7YMlnogevumJ94yxKxT2C4sQyXnuHQPSBy7By8lxMq2yDlDKRxSErfV25GN/mW8cIbeMOpeAmWJ5czTm7Hs8FFHaM/Ix6JcSUVfLZnXXYYg+bJc6e+8=",
            "iv": "ctL5KJfjdhcRbdkBhPK9qA=="
          },
          "msg": "登录成功"
        }
        """.trimIndent()
        
        Log.d(TAG, "服务器返回的原始JSON:")
        Log.d(TAG, serverResponseJson)
        
        // The outer try covers parsing of the response envelope. The early returns inside it leave
        // when data is missing, when a field is missing or when decryption fails, and none of them
        // reaches the inner parse.
        try {
            // 1. 解析服务器响应结构
            val responseMap = gson.fromJson(serverResponseJson, Map::class.java) as Map<String, Any>
            
            // Gson yields the JSON number as a Double, so 200 parses to 200.0 and toInt gives 200;
            // a missing or non-numeric code falls back to 0.
            val code = (responseMap["code"] as? Double)?.toInt() ?: 0
            // A missing or non-string msg is logged as an empty string.
            val msg = responseMap["msg"] as? String ?: ""
            val dataMap = responseMap["data"] as? Map<String, Any>
            
            Log.d(TAG, "解析服务器响应:")
            Log.d(TAG, "  响应码: $code")
            Log.d(TAG, "  消息: $msg")
            
            if (dataMap == null) {
                Log.e(TAG, "服务器响应中没有data字段")
                return
            }
            
            val ciphertext = dataMap["ciphertext"] as? String
            val iv = dataMap["iv"] as? String
            
            // These lengths are of the Base64 text: for example, a 16-byte IV encodes to 4 ×
            // ceil(16 / 3) = 24 characters, the last two being padding.
            Log.d(TAG, "  密文长度: ${ciphertext?.length ?: 0} 字符")
            Log.d(TAG, "  IV长度: ${iv?.length ?: 0} 字符")
            Log.d(TAG, "  密文: ${ciphertext}")
            Log.d(TAG, "  IV: ${iv}")
            
            // Both values are required; if either cast gave null because the field is absent or is
            // not a string, the method stops before decrypt is called.
            if (ciphertext == null || iv == null) {
                Log.e(TAG, "密文或IV为空，无法解密")
                return
            }
            
            // 2. 使用AESUtils解密密文
            Log.d(TAG, "开始解密服务器数据...")
            // No key is passed, so the default key in AESUtils must be the one that produced this
            // sample for decryption to succeed.
            val decryptedText = AESUtils.decrypt(ciphertext, iv)
            
            // The listed causes are only hints, because a null result from decrypt does not say
            // which failure occurred.
            if (decryptedText == null) {
                Log.e(TAG, "解密失败!")
                Log.e(TAG, "可能的原因:")
                Log.e(TAG, "  1. 密钥不匹配")
                Log.e(TAG, "  2. 密文或IV格式错误")
                Log.e(TAG, "  3. 数据在传输过程中被损坏")
                return
            }
            
            Log.d(TAG, "解密成功!")
            Log.d(TAG, "解密后的数据: $decryptedText")
            
            // 3. 解析解密后的JSON数据
            try {
                // A separate try makes sure that plaintext which is not a JSON object gets logged
                // raw, instead of being reported as a failure to parse the envelope.
                val decryptedData = gson.fromJson(decryptedText, Map::class.java)
                Log.d(TAG, "解析解密后的数据:")
                printJsonData(decryptedData, "  ")
                
            } catch (e: Exception) {
                Log.e(TAG, "解析解密后的JSON失败: ${e.message}")
                Log.d(TAG, "原始解密数据可能不是JSON格式: $decryptedText")
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "解析服务器响应JSON失败: ${e.message}")
        }
    }
    
    /**
     * 打印JSON数据（递归打印嵌套对象）
     */
    private fun printJsonData(data: Any?, indent: String = "") {
        // Walks the tree that Gson parsed. A nested map is printed with braces around its entries,
        // a list with indexed entries and anything else as-is, and each level of nesting adds two
        // spaces. For example, {"a":{"b":1}} with indent "  " prints "  a: {", then "    b: 1.0",
        // then "  }".
        if (data is Map<*, *>) {
            for ((key, value) in data) {
                if (value is Map<*, *>) {
                    Log.d(TAG, "$indent$key: {")
                    printJsonData(value, "$indent  ")
                    Log.d(TAG, "$indent}")
                } else if (value is List<*>) {
                    Log.d(TAG, "$indent$key: [")
                    // An item of a list under a key prints four spaces deeper than the key: two
                    // for its index label and two more for its own lines.
                    value.forEachIndexed { index, item ->
                        Log.d(TAG, "$indent  [$index]:")
                        printJsonData(item, "$indent    ")
                    }
                    Log.d(TAG, "$indent]")
                } else {
                    Log.d(TAG, "$indent$key: $value")
                }
            }
        } else if (data is List<*>) {
            // A top-level list, or a list held directly inside another list, prints each index at
            // the current indent and its item two spaces deeper.
            data.forEachIndexed { index, item ->
                Log.d(TAG, "$indent[$index]:")
                printJsonData(item, "$indent  ")
            }
        } else {
            // Scalars go through a string template, so a null leaf prints as the word null and a
            // JSON number prints as a Double such as 1.0.
            Log.d(TAG, "$indent$data")
        }
    }
    
    /**
     * 通用工具方法：解密服务器返回的加密数据
     * @param serverResponseJson 服务器返回的原始JSON字符串
     * @return 解密后的明文数据，失败返回null
     */
    fun decryptServerResponse(serverResponseJson: String): String? {
        Log.d(TAG, "=== 通用服务器响应解密 ===")
        
        // Every failure returns null: a missing data object, a ciphertext or iv that is absent or
        // not a string, a decrypt failure, or any exception. An empty input makes Gson return
        // null, the cast to Map then throws, and the catch turns that into null as well.
        try {
            // 1. 解析服务器响应
            val responseMap = gson.fromJson(serverResponseJson, Map::class.java) as Map<String, Any>
            val dataMap = responseMap["data"] as? Map<String, Any>
            
            if (dataMap != null) {
                val ciphertext = dataMap["ciphertext"] as? String
                val iv = dataMap["iv"] as? String
                
                if (ciphertext != null && iv != null) {
                    // 2. 使用AESUtils解密
                    val decrypted = AESUtils.decrypt(ciphertext, iv)
                    // Decrypt uses the default key, so a response encrypted under another key ends
                    // in this null branch.
                    if (decrypted != null) {
                        Log.d(TAG, "解密成功")
                        return decrypted
                    } else {
                        Log.e(TAG, "解密失败")
                        return null
                    }
                } else {
                    Log.e(TAG, "密文或IV为空")
                    return null
                }
            } else {
                Log.e(TAG, "响应中没有data字段")
                return null
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "解密服务器响应失败: ${e.message}")
            return null
        }
    }
    
    /**
     * 运行所有示例
     */
    fun runAllExamples() {
        Log.d(TAG, "开始运行AES工具类使用示例")
        
        // 测试基础加密解密功能
        val basicTestPassed = AESUtils.testEncryptDecrypt()
        Log.d(TAG, "基础功能测试结果: ${if (basicTestPassed) "通过" else "失败"}")
        
        // If the self-test fails, none of the seven examples runs, and decryptServerResponse is
        // never called from here.
        if (basicTestPassed) {
            exampleClientRequest()
            // An empty log line separates the output of one example from the next.
            Log.d(TAG, "")
            exampleParseServerResponse()
            Log.d(TAG, "")
            exampleManualEncryptDecrypt()
            Log.d(TAG, "")
            exampleGenerateKey()
            Log.d(TAG, "")
            exampleSmsLoginEncryption()
            Log.d(TAG, "")
            exampleSmsLoginFullFlow()
            Log.d(TAG, "")
            // 解密真实服务器返回数据
            exampleDecryptRealServerResponse()
        } else {
            Log.e(TAG, "基础功能测试失败，跳过其他示例")
        }
        
        Log.d(TAG, "AES工具类使用示例运行完成")
    }
}
