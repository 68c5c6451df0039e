/*
 * Sends requests through the app's own EasyHttp setup to the test server and checks both what
 * comes back and what the app does next. requestArticle captures whichever listener callback fires
 * and waits until one has. The second test puts a token header in the global EasyConfig. It then
 * shows that a route needing no user still answers, while a user route fails with TokenException
 * and starts the phone-code login screen.
 */
package com.quavobex.taole

import androidx.lifecycle.LifecycleOwner
import org.robolectric.RuntimeEnvironment
import com.hjq.http.EasyConfig
import com.hjq.http.EasyHttp
import com.hjq.http.exception.TokenException
import com.hjq.http.listener.OnHttpListener
import com.quavobex.taole.http.api.content.ShowArticleStrApi
import com.quavobex.taole.http.api.user.UserBaseDetailApi
import com.quavobex.taole.http.model.HttpData
import com.quavobex.taole.ui.activity.login.PhoneCodeLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The application's own setup sends requests through EasyHttp and RequestHandler to the server. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest : ServerTest() {

    /**
     * With a null lifecycle owner the request has no screen attached; each callback fills one of
     * the two captured vars, and the caller receives them as a pair.
     */
    private fun requestArticle(name: String): Pair<HttpData<ShowArticleStrApi.Bean>?, Exception?> {
        var result: HttpData<ShowArticleStrApi.Bean>? = null
        var error: Exception? = null
        EasyHttp.post(null as LifecycleOwner?)
            .api(ShowArticleStrApi().setName(name))
            .request(object : OnHttpListener<HttpData<ShowArticleStrApi.Bean>> {
                override fun onSucceed(data: HttpData<ShowArticleStrApi.Bean>?) {
                    result = data
                }

                override fun onFail(e: Exception?) {
                    error = e
                }
            })
        // Polls until either callback has run; only one of the pair is expected to be non-null.
        TestServer.runUntil { result != null || error != null }
        return result to error
    }

    @Test
    fun articleArrivesThroughTheEncryptedPipeline() {
        val (result, error) = requestArticle("APP用户协议")
        assertEquals(null, error)
        assertEquals(200, result!!.code)
        // The article text must match exactly what the server's state holds under that name.
        assertEquals(TestServer.server.state.articles["APP用户协议"], result.data!!.getArticleContent("APP用户协议"))
    }

    @Test
    fun unknownTokenFailsWhereAUserIsNeededAndOpensLogin() {
        // The header is global and is added to every request sent after this point.
        EasyConfig.getInstance().addHeader("token", "no-such-user")
        try {
            // a route that needs no user answers whatever token comes
            assertEquals(null, requestArticle("APP用户协议").second)
            var error: Exception? = null
            EasyHttp.post(null as LifecycleOwner?).api(UserBaseDetailApi())
                .request(object : OnHttpListener<HttpData<UserBaseDetailApi.Bean>> {
                    override fun onSucceed(data: HttpData<UserBaseDetailApi.Bean>?) {}
                    override fun onFail(e: Exception?) { error = e }
                })
            TestServer.runUntil { error != null }
            // The failure alone is not enough: the login screen must also be started from the
            // application.
            assertTrue(error is TokenException)
            val application = RuntimeEnvironment.getApplication()
            assertEquals(PhoneCodeLoginActivity::class.java.name,
                shadowOf(application).nextStartedActivity.component!!.className)
        } finally {
            // Removed in finally so the global header does not leak into later tests, even when an
            // assertion fails.
            EasyConfig.getInstance().removeHeader("token")
        }
    }
}
