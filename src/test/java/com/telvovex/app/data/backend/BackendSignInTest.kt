/*
 * Exercises BackendApiClient against the BackendTestServer rule. The server reveals captcha
 * answers and the SMS and e-mail codes it sent, and the test checks the session the client keeps
 * in BackendSessionStore after each way of signing in. @Before clears that store, so every test
 * starts signed out. The refresh tests count entries in the server's request log to show when the
 * client refreshes the access token and when it retries.
 */
package com.telvovex.app.data.backend

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.telvovex.app.data.wechat.WeChatAuthManager
import com.telvovex.app.data.wechat.WeChatAuthResult
import com.telvovex.app.testing.BackendTestServer
import com.telvovex.app.testing.EntryPointTestApplication
import com.telvovex.app.wxapi.WXEntryActivity
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each way of signing in, and the session kept alive by refresh, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = EntryPointTestApplication::class)
class BackendSignInTest {
    /**
     * Its server exposes captcha answers, sent codes, seeded users, token expiry controls and the
     * request log.
     */
    @get:Rule
    val backend = BackendTestServer()

    private val app = ApplicationProvider.getApplicationContext<EntryPointTestApplication>()
    /**
     * The client reads and writes its session through this store, so clearing the store signs the
     * client out.
     */
    private val sessionStore = BackendSessionStore(app as Context)
    private val client = BackendApiClient(app, sessionStore)

    /**
     * Starts every test with an empty session store.
     */
    @Before
    fun signedOut() = runBlocking { sessionStore.clear() }

    @Test
    fun phoneLoginWithSmsCode() = runBlocking {
        val phone = "13800138000"
        val captcha = client.getCaptcha()
        // The captcha image arrives as a base64 PNG data URI.
        assertTrue(captcha.image.startsWith("data:image/png;base64,"))
        client.sendPhoneVerificationCode(phone, captcha.captchaId, backend.server.captchaAnswer(captcha.captchaId))

        val session = client.phoneLogin(phone, backend.server.lastSmsCode(phone))

        assertEquals(phone, session.phone)
        assertTrue(session.phoneBound)
        // A successful login becomes the client's current session.
        assertEquals(session, client.currentSession())
    }

    @Test
    fun emailLoginNeedsPasswordAndPictureCaptcha() = runBlocking {
        backend.server.seedUser("ann@example.com", "secret123", null)
        val wrongCaptcha = client.getCaptcha()
        // A wrong captcha answer is refused with HTTP 400 even though the password is right.
        val refused = runCatching { client.login("ann@example.com", "secret123", wrongCaptcha.captchaId, "no") }
        assertEquals(400, (refused.exceptionOrNull() as BackendApiException).httpCode)
        val captcha = client.getCaptcha()
        val wrongPassword = runCatching {
            client.login("ann@example.com", "wrong-pass", captcha.captchaId, backend.server.captchaAnswer(captcha.captchaId))
        }
        // A wrong password surfaces the backend's message, and no session is stored.
        assertEquals("邮箱或密码错误", wrongPassword.exceptionOrNull()?.message)
        assertNull(client.currentSession())

        val next = client.getCaptcha()
        val session = client.login("ann@example.com", "secret123", next.captchaId, backend.server.captchaAnswer(next.captchaId))

        assertEquals("ann@example.com", session.userEmail)
        // An e-mail account seeded without a phone is not phone-bound.
        assertFalse(session.phoneBound)
    }

    @Test
    fun registrationWithEmailCode() = runBlocking {
        client.sendVerifyCode("new@example.com")
        val session = client.register("new@example.com", "secret123", backend.server.lastEmailCode("new@example.com"))
        // The nickname comes out as the e-mail's local part, "new".
        assertEquals("new", session.nickname)

        // After logout, the same credentials sign in again to the same user id.
        client.logout()
        assertNull(client.currentSession())
        val captcha = client.getCaptcha()
        val again = client.login("new@example.com", "secret123", captcha.captchaId, backend.server.captchaAnswer(captcha.captchaId))
        assertEquals(session.userId, again.userId)
    }

    @Test
    fun weChatLoginThroughTheEntryActivity() = runBlocking {
        val manager = WeChatAuthManager(app)
        app.weChatAuthManager = manager
        // UNDISPATCHED starts collecting authResults right away, so the result emitted while
        // WXEntryActivity is created is not missed.
        val result = async(start = CoroutineStart.UNDISPATCHED) { manager.authResults.first() }

        assertTrue(manager.startLogin().isSuccess)
        // The intent that startLogin launched is fed to WXEntryActivity as its starting intent,
        // and that yields the auth code.
        val answer = shadowOf(app).nextStartedActivity
        Robolectric.buildActivity(WXEntryActivity::class.java, answer).create()
        val code = (result.await() as WeChatAuthResult.Success).code
        val session = client.wechatAppLogin(code)

        assertTrue(session.nickname.startsWith("微信用户"))
        assertFalse(session.phoneBound)
        // Reusing the same code is refused with HTTP 400.
        val reused = runCatching { client.wechatAppLogin(code) }
        assertEquals(400, (reused.exceptionOrNull() as BackendApiException).httpCode)
    }

    @Test
    fun expiredAccessTokenIsRefreshed() = runBlocking {
        val first = backend.signIn(client)
        backend.server.expireAccessTokens()

        // The stored expiry is still ahead, so the 401 answer triggers the refresh and one retry.
        assertEquals(first.userId, client.getUserProfile().id)
        // The refresh replaced the stored access token.
        assertNotEquals(first.accessToken, client.currentSession()!!.accessToken)
        assertEquals(1, backend.server.requestLog().count { it == "POST v1/auth/refresh" })

        // A token living less than the one-minute margin is refreshed before the call is sent.
        backend.server.setAccessTokenTtlSeconds(30)
        // A 30-second lifetime is under the one-minute margin, so the client refreshes before
        // sending the request.
        val shortLived = backend.signIn(client, email = "short@example.com")
        client.getUserProfile()
        assertNotEquals(shortLived.accessToken, client.currentSession()!!.accessToken)
        val log = backend.server.requestLog()
        // Two refreshes: one after the 401, one before the short-lived call. Three profile GETs:
        // the refused one and its retry, then the call sent after refreshing.
        assertEquals(2, log.count { it == "POST v1/auth/refresh" })
        assertEquals(3, log.count { it == "GET v1/user/profile" })
    }

    @Test
    fun refusedRefreshSignsOut() = runBlocking {
        backend.signIn(client)
        // The backend drops the account and its tokens; the app still holds them.
        client.deleteAccount()

        val refused = runCatching { client.getUserProfile() }

        // The refresh is refused, so the caller gets the 401 and the stored session is cleared.
        assertEquals(401, (refused.exceptionOrNull() as BackendApiException).httpCode)
        assertNull(client.currentSession())
    }
}
