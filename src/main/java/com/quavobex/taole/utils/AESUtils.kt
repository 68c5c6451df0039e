package com.quavobex.taole.utils

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES/CBC/PKCS5Padding with a key shared with the server, Base64 (standard alphabet, no wrap) on the wire.
 * A request body is {"data": ciphertext, "iv": iv}; a response's data is {"ciphertext", "iv"}.
 */
object AESUtils {

    /** The key the app and its server share (256-bit, Base64). */
    const val DEFAULT_KEY = "/3VI8rk57F8MxEoQRCMdEk/9Yvyu7HJJWXe4ImMXJ+g="

    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"

    data class ClientRequestData(val data: String, val iv: String)

    data class ServerEncryptedData(val ciphertext: String, val iv: String)

    data class ServerResponse(val code: Int, val msg: String, val data: ServerEncryptedData)

    /** Encrypts with a fresh random IV; null on failure. */
    fun encrypt(plain: String, keyBase64: String = DEFAULT_KEY): ClientRequestData? {
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val ivBase64 = Base64.getEncoder().encodeToString(iv)
        val data = encryptToBase64(plain, ivBase64, keyBase64) ?: return null
        return ClientRequestData(data, ivBase64)
    }

    /** Encrypts with the given IV (the token header uses the body's IV); null on failure. */
    fun encryptToBase64(plain: String, ivBase64: String, keyBase64: String = DEFAULT_KEY): String? = try {
        val bytes = cipher(Cipher.ENCRYPT_MODE, ivBase64, keyBase64).doFinal(plain.toByteArray(Charsets.UTF_8))
        Base64.getEncoder().encodeToString(bytes)
    } catch (e: Exception) {
        null
    }

    /** Decrypts; null on failure. */
    fun decrypt(ciphertextBase64: String, ivBase64: String, keyBase64: String = DEFAULT_KEY): String? = try {
        val bytes = cipher(Cipher.DECRYPT_MODE, ivBase64, keyBase64).doFinal(Base64.getDecoder().decode(ciphertextBase64))
        String(bytes, Charsets.UTF_8)
    } catch (e: Exception) {
        null
    }

    fun createClientRequest(json: String): ClientRequestData? = encrypt(json)

    fun parseServerResponse(response: ServerResponse): String? =
        decrypt(response.data.ciphertext, response.data.iv)

    fun generateBase64Key(): String =
        Base64.getEncoder().encodeToString(KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded)

    fun testEncryptDecrypt(): Boolean {
        val text = "AESUtils self test 加密"
        val encrypted = encrypt(text) ?: return false
        return decrypt(encrypted.data, encrypted.iv) == text
    }

    private fun cipher(mode: Int, ivBase64: String, keyBase64: String): Cipher =
        Cipher.getInstance(TRANSFORMATION).apply {
            init(mode, SecretKeySpec(Base64.getDecoder().decode(keyBase64), "AES"),
                IvParameterSpec(Base64.getDecoder().decode(ivBase64)))
        }
}
