/*
 * Checks the server's SMS sign-in by calling TaoleServer.answer directly with JSON bodies, then
 * reading the issued code back from server.state.smsCodes and counting state.users after each
 * reply. JUnit builds a new instance for each test, so every test gets a fresh TaoleServer with no
 * user for the phone.
 */
package com.quavobex.taole

import com.google.gson.JsonObject
import com.quavobex.taole.server.SmsCode
import com.quavobex.taole.server.TaoleServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The server's sign-in rules: the SMS code check and first login creating the user once. Asked directly, without
 * HTTP; under Robolectric because Kotlin's Random probes android.os.Build, which the plain JVM cannot initialise.
 */
@RunWith(RobolectricTestRunner::class)
class LoginRulesTest {

    private val server = TaoleServer()
    private val phone = "13912345678"

    private fun sendCode(): String {
        // The request must succeed before the code is read; the `!!` fails the test at once if no
        // code was stored for the phone.
        assertEquals(200, server.answer("user/sendsmscode", emptyMap(), JsonObject().apply { addProperty("mobile", phone) }, null, null).code)
        return server.state.smsCodes[phone]!!.code
    }

    private fun login(code: String) = server.answer("user/login", emptyMap(), JsonObject().apply {
        addProperty("login_type", "sms_code")
        add("user_data", JsonObject().apply {
            addProperty("phone_number", phone)
            // The code goes into the body as a number, so a non-numeric string would throw here
            // rather than reach the server.
            addProperty("code", code.toInt())
        })
    }, null, null)

    @Suppress("UNCHECKED_CAST")
    private fun data(reply: com.quavobex.taole.server.Reply) = reply.data as Map<String, Any?>

    @Test
    fun wrongCodeIsRefused() {
        val code = sendCode()
        // Adding one gives a different six-digit code, e.g. "123456" becomes "123457"; "999999"
        // would grow to seven digits, so it is replaced by "100000".
        val wrong = if (code == "999999") "100000" else (code.toInt() + 1).toString()
        val reply = login(wrong)
        assertNotEquals(200, reply.code)
        assertEquals("验证码错误", reply.msg)
        assertEquals(0, server.state.users.values.count { it.phone == phone })
    }

    @Test
    fun expiredCodeIsRefused() {
        val code = sendCode()
        // The same code is stored again with a time one millisecond in the past, which the server
        // must treat as expired.
        server.state.smsCodes[phone] = SmsCode(code, System.currentTimeMillis() - 1)
        val reply = login(code)
        assertNotEquals(200, reply.code)
        assertEquals("验证码已过期，请重新获取", reply.msg)
        assertEquals(0, server.state.users.values.count { it.phone == phone })
    }

    @Test
    fun firstLoginCreatesTheUserOnce() {
        val first = login(sendCode())
        assertEquals(200, first.code)
        assertEquals(true, data(first)["is_first_login"])
        // a used code does not log in again
        assertNotEquals(200, login(server.state.smsCodes[phone]?.code ?: "123456").code)
        val second = login(sendCode())
        assertEquals(200, second.code)
        assertEquals(false, data(second)["is_first_login"])
        // Equal userAccountId values show the second login found the existing user rather than
        // making another.
        assertEquals(data(first)["userAccountId"], data(second)["userAccountId"])
        assertEquals(1, server.state.users.values.count { it.phone == phone })
    }
}
