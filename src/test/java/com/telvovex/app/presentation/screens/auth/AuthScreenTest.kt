/*
 * Runs the sign-in screen from a signed-out start and checks each path against the test server:
 * e-mail with captcha and a remembered password, e-mail registration with a mailed code, and
 * WeChat through WXEntryActivity. start waits for the e-mail tab. form reads the AuthViewModel's
 * current AuthForm from the activity's ViewModelProvider. captchaAnswer waits for a captcha id and
 * then asks the server for its answer. The agreement and validation tests require that no POST to
 * v1/auth/ reached the server.
 */
package com.telvovex.app.presentation.screens.auth

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.telvovex.app.data.local.security.CredentialStore
import com.telvovex.app.presentation.navigation.Screen
import com.telvovex.app.presentation.viewmodel.AuthUiState
import com.telvovex.app.presentation.viewmodel.AuthViewModel
import com.telvovex.app.testing.AppStartRule
import com.telvovex.app.testing.AppStartRule.Account
import com.telvovex.app.testing.HostedTelvoVexApplication
import com.telvovex.app.wxapi.WXEntryActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The sign-in screen from the app's start: e-mail, registration, WeChat, agreement, captcha, checks
 * (phone + SMS code sign-in is MainActivityTest's).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedTelvoVexApplication::class)
class AuthScreenTest {
    @get:Rule
    val app = AppStartRule()

    private val server get() = app.backend.server

    /** Starts signed out and waits for the sign-in screen (the session store answers off the main thread). */
    private fun start() {
        app.start(Account.SIGNED_OUT)
        app.awaitText("邮箱登录")
    }
    /**
     * The agreement box is taken as the last toggleable node, because the remember-password box
     * comes first when it is shown; the scroll brings it into reach before the click.
     */
    private fun acceptAgreement() = app.compose.onAllNodes(isToggleable()).let { it[it.fetchSemanticsNodes().size - 1] }
        .performScrollTo().performClick()

    /** The e-mail form's submit button (the tab above it has the same label). */
    private fun submit(label: String) = app.compose.onAllNodesWithText(label)[1].performScrollTo().performClick()

    /** The sign-in form's state (the screen's view model lives as long as the activity). */
    private fun form() = ViewModelProvider(app.activity)[AuthViewModel::class.java].uiState.value as AuthUiState.AuthForm

    /** The captcha the screen shows, read as its picture says. */
    private fun captchaAnswer(): String = server.captchaAnswer(app.await { form().captchaId.ifEmpty { null } })

    @Test
    fun emailPasswordCaptchaSignInRemembersThePassword() {
        // The account must exist on the server before the app starts.
        runBlocking { server.seedUser(AppStartRule.EMAIL, AppStartRule.PASSWORD, AppStartRule.PHONE) }
        start()
        app.tap("邮箱登录")
        app.text("邮箱").performTextInput(AppStartRule.EMAIL)
        app.text("密码").performTextInput(AppStartRule.PASSWORD)
        app.text("图形验证码").performTextInput(captchaAnswer())
        app.compose.onAllNodes(isToggleable())[0].performScrollTo().performClick() // 记住密码
        acceptAgreement()
        submit("登录")
        assertEquals(Screen.Home.route, app.await { app.currentRoute() })

        // Signed out from the account screen (once the credentials are stored): the form is filled.
        app.await { runBlocking { CredentialStore(app.app).loadCredentials() } }
        app.navigate(Screen.Account.route)
        app.tap("退出登录")
        app.text("退出").performClick()
        app.awaitText("邮箱登录")
        app.tap("邮箱登录")
        app.awaitText(AppStartRule.EMAIL)
        assertTrue(form().isRememberPassword)

        // And on the next start.
        app.controller.pause().stop().destroy()
        start()
        app.tap("邮箱登录")
        // The stored password fills the form asynchronously, so the test waits for it before
        // reading the fields.
        app.await { form().takeIf { it.password.isNotEmpty() } }
        app.text(AppStartRule.EMAIL).assertExists()
        assertEquals(AppStartRule.PASSWORD, form().password)
        assertTrue(form().isRememberPassword)
    }

    @Test
    fun emailRegistrationWithVerifyCode() {
        start()
        app.tap("邮箱登录")
        app.tap("注册")
        app.text("邮箱").performTextInput("new@example.com")
        app.tap("发送验证码")
        // Waits for the code the server mailed to this address and types it.
        app.text("验证码").performTextInput(app.await { server.lastEmailCode("new@example.com") })
        app.text("密码").performTextInput("password1")
        app.text("确认密码").performTextInput("password1")
        acceptAgreement()
        submit("注册")

        // A new account has no phone yet: the bind-phone gate follows.
        app.awaitText("为了账号安全，请绑定手机号后继续")
        assertEquals("new@example.com", runBlocking { app.client.sessionFlow.first()?.userEmail })
    }

    @Test
    fun weChatSignIn() {
        start()
        acceptAgreement()
        app.tap("微信登录")

        // The stand-in WeChat answers by starting WXEntryActivity, which hands the code to the app.
        val answer = shadowOf(app.app).nextStartedActivity
        assertEquals(WXEntryActivity::class.java.name, answer.component?.className)
        // Building WXEntryActivity with that intent hands the code to the app, and the activity
        // finishes at once.
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, answer).setup().get()
        assertTrue(entry.isFinishing)

        app.awaitText("为了账号安全，请绑定手机号后继续")
        assertTrue(server.requestLog().contains("POST v1/auth/wechat/app/login"))
    }

    @Test
    fun signInWaitsForTheAgreement() {
        start()
        app.text("手机号").performTextInput("13700137000")
        app.text("短信验证码").performTextInput("123456")
        app.tap("登录")
        app.text("用户协议与隐私政策").assertExists()
        app.text("取消").performClick()
        app.tap("微信登录")
        app.text("用户协议与隐私政策").assertExists()
        app.text("取消").performClick()

        // Both attempts stopped at the agreement dialog, so no sign-in request went out; the route
        // is still null and the agreement still unaccepted.
        assertTrue(server.requestLog().none { it.startsWith("POST v1/auth/") })
        assertEquals(null to false, app.currentRoute() to form().isAgreementAccepted)
    }

    @Test
    fun captchaRefresh() {
        start()
        val first = app.await { form().captchaId.ifEmpty { null } }
        app.tap("看不清？换一张")
        // Waits for a captcha id that differs from the first.
        val second = app.await { form().captchaId.takeIf { it != first } }

        assertNotEquals(first, second)
        // Exactly two captcha fetches: one on load and one on refresh.
        assertEquals(2, server.requestLog().count { it == "GET v1/captcha" })
    }

    @Test
    fun invalidPhoneCodeEmailAndPasswordAreNamed() {
        start()
        acceptAgreement()
        // Each tap names the first failing rule: an empty phone, then a bad format, then an SMS
        // code shorter than 6 digits.
        app.tap("登录")
        app.text("请输入手机号").assertExists()
        app.text("手机号").performTextInput("12345678901")
        app.tap("登录")
        app.text("手机号格式不正确").assertExists()
        app.text("12345678901").performTextReplacement("13700137000")
        app.text("短信验证码").performTextInput("12345")
        app.tap("登录")
        app.text("请输入 6 位短信验证码").assertExists()

        app.tap("邮箱登录")
        app.text("邮箱").performTextInput("not-an-email")
        // The e-mail form checks the address format first, then the 8-character password minimum.
        submit("登录")
        app.text("邮箱格式不正确").assertExists()
        app.text("not-an-email").performTextReplacement("a@example.com")
        app.text("密码").performTextInput("short")
        submit("登录")
        app.text("密码至少 8 位").assertExists()
        // None of the invalid submissions reached the server's sign-in endpoints.
        assertTrue(server.requestLog().none { it.startsWith("POST v1/auth/") })
    }
}
