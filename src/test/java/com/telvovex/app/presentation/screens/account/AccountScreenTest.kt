/*
 * Drives the account screen of a signed-in app through AppStartRule. Each test first calls
 * openAccount, which starts signed in, sets the backend's used minutes for the session's user,
 * navigates from home to the account route and waits for the usage label. Tests then tap rows and
 * dialogs by their visible labels. They check the result on screen and against the test server,
 * the client's session flow, the clipboard or the intents the activity started. server reads
 * app.backend.server on each access, and session blocks for the first value of the client's
 * session flow.
 */
package com.telvovex.app.presentation.screens.account

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import com.telvovex.app.data.config.AppServerConfig
import com.telvovex.app.presentation.navigation.Screen
import com.telvovex.app.testing.AppStartRule
import com.telvovex.app.testing.AppStartRule.Account
import com.telvovex.app.testing.HostedTelvoVexApplication
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The account screen, opened from the signed-in app: profile, quota, dialogs, keys, language, links, sign-out. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedTelvoVexApplication::class)
class AccountScreenTest {
    @get:Rule
    val app = AppStartRule()

    private val server get() = app.backend.server

    /** Starts signed in (with [usedMinutes] of the 600-minute quota used) and opens the account from home. */
    private fun openAccount(usedMinutes: Int = 0) {
        // A finger works the phone (touch mode): a dialog's window then gives its first field no focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        app.start(Account.SIGNED_IN)
        // The minutes are set for the signed-in user's id, so the session must already hold a
        // value; the !! fails the test if it does not.
        server.setUsedMinutes(session()!!.userId, usedMinutes)
        app.await { app.navController() }
        app.navigate(Screen.Account.route)
        // The label is the whole-number percentage of a 600-minute quota: 450 used gives
        // 450*100/600 = 75, and 0 used gives 0. Waiting for it shows that the quota has loaded.
        app.awaitText("已用 ${usedMinutes * 100 / 600}%")
    }

    /** The icon button (no text) in the row of [value]. */
    private fun iconButtonBeside(value: String) =
        app.compose.onNode(hasClickAction() and hasAnySibling(hasText(value)) and !hasText("", substring = true))
    private fun session() = runBlocking { app.client.sessionFlow.first() }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun profileAndQuotaAreShownAndTheBarFillsWithTheUsedShare() {
        // 450 of 600 minutes used leaves 150, the remaining figure checked below next to the 600
        // total.
        openAccount(usedMinutes = 450)
        app.text("tester").assertIsDisplayed()
        app.text(AppStartRule.EMAIL).assertExists()
        app.text("150分钟").assertExists()
        app.text("600分钟").assertExists()

        // The bar runs from the quota items' left edge (13 dp before their labels) to 10 dp before its label.
        val dp = app.app.resources.displayMetrics.density
        val label = app.text("已用 75%").fetchSemanticsNode().boundsInWindow
        val left = app.text("每月可用").fetchSemanticsNode().boundsInWindow.left - 13 * dp
        val y = label.center.y.toInt()
        val window = app.activity.window.decorView
        // Draws the whole decor view into an ARGB bitmap so the bar's pixels can be read; this
        // relies on the NATIVE graphics mode set on this test.
        val bar = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
        // Samples one pixel row at the label's vertical centre, 3 px in from each end of the bar.
        val pixels = ((left + 3).toInt() until (label.left - 10 * dp - 3).toInt()).map { bar.getPixel(it, y) }
        // Filled pixels share the first pixel's colour, so their count over the row must match the
        // used share: 0.75, give or take 0.03.
        assertEquals(0.75, pixels.count { it == pixels.first() }.toDouble() / pixels.size, 0.03)
    }

    @Test
    fun errorsAreTitledAsFailedOperations() {
        openAccount()
        // With the server stopped, leaving the account and coming back makes its loads fail, so
        // the error dialog can be checked.
        app.backend.server.stop()
        app.navigate(Screen.Home.route)
        app.navigate(Screen.Account.route)

        app.awaitText("操作失败")
        // The dialog must carry the generic failure title, not the WeChat sign-in one.
        app.text("微信登录失败").assertDoesNotExist()
        assertTrue(app.shown("加载额度信息失败", substring = true))
    }

    @Test
    fun editNickname() {
        openAccount()
        // The button without text in the e-mail's row opens the nickname dialog.
        iconButtonBeside(AppStartRule.EMAIL).performClick()
        app.text("昵称").performTextReplacement("录音达人")
        app.text("保存").performClick()

        app.awaitText("用户信息已更新，刷新后生效")
        app.text("知道了").performClick()
        app.text("录音达人").assertExists()
        // The new nickname must also reach the stored session, not only the screen.
        assertEquals("录音达人", session()?.nickname)
    }

    @Test
    fun changePasswordChecksMatchAndLength() {
        openAccount()
        app.tap("修改密码")
        app.text("当前密码").performTextInput("wrong-pass")
        app.text("新密码").performTextInput("short")
        app.text("确认新密码").performTextInput("other")
        // Each save trips one rule in turn: first the mismatched confirmation, then the
        // 8-character minimum, and only once both pass does the server reject the wrong current
        // password.
        app.text("保存").performClick()
        app.text("两次输入的新密码不一致").assertExists()
        app.text("确认新密码").performTextReplacement("short")
        app.text("保存").performClick()
        app.text("新密码至少 8 位").assertExists()
        app.text("新密码").performTextReplacement("longer123")
        app.text("确认新密码").performTextReplacement("longer123")
        app.text("保存").performClick()
        app.awaitText("原密码错误")
        app.text("当前密码").performTextReplacement(AppStartRule.PASSWORD)
        app.text("保存").performClick()

        app.awaitText("密码修改成功")
        // Solving a fresh captcha and signing in with the new password checks the change on the
        // server side.
        runBlocking {
            val captcha = app.client.getCaptcha()
            app.client.login(AppStartRule.EMAIL, "longer123", captcha.captchaId, server.captchaAnswer(captcha.captchaId))
        }
    }

    @Test
    fun apiKeyCreateCopyDelete() {
        openAccount()
        app.tap("创建新 Key")
        app.text("名称").performTextInput("Claude")
        app.text("创建").performClick()

        app.awaitText("Key 创建成功")
        // single() also requires exactly one key after creation.
        val key = runBlocking { app.client.getMcpApiKeys() }.single()
        app.text("复制key和安装地址").performClick()
        val clipboard = app.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text must start with the key and a newline; what follows is not checked here.
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.startsWith(key.apiKey + "\n"))
        app.text("关闭").performClick()

        app.awaitText("Claude")
        iconButtonBeside("Claude").performScrollTo().performClick()
        app.text("删除").performClick()
        // Waits until no node shows the key's name, that is, until the list has dropped the
        // deleted key.
        app.await { app.compose.onAllNodesWithText("Claude").fetchSemanticsNodes().takeIf { it.isEmpty() } }
        assertEquals(emptyList<Any>(), runBlocking { app.client.getMcpApiKeys() })
    }

    @Test
    fun bindPhoneDialogChangesThePhone() {
        openAccount()
        app.tap("手机号设置")
        app.text("手机号").performTextInput("13900139000")
        app.text("发送验证码").performClick()
        // Waits for the code the server recorded for this number and types it, as the user would
        // from the SMS.
        app.text("短信验证码").performTextInput(app.await { server.lastSmsCode("13900139000") })
        app.text("确认绑定").performClick()

        // The masked new number shows and the dialog has closed.
        app.awaitText("139****9000")
        app.text("确认绑定").assertDoesNotExist()
    }

    @Test
    fun switchingToEnglishRecreatesInEnglish() {
        openAccount()
        app.tap("语言")
        app.text("English").performClick()

        // After the switch the account title shows in English and the Chinese one is gone.
        app.awaitText("Account")
        app.text("我的").assertDoesNotExist()
    }

    @Test
    fun termsAndPrivacyOpenInTheBrowser() {
        openAccount()
        app.tap("用户协议")
        // Each started intent is taken right after its own tap, so the terms intent and the
        // privacy intent cannot be swapped.
        val terms = shadowOf(app.activity).nextStartedActivity
        app.tap("隐私政策")
        val privacy = shadowOf(app.activity).nextStartedActivity

        assertEquals(Intent.ACTION_VIEW, terms.action)
        assertEquals(AppServerConfig.termsUrl to AppServerConfig.privacyUrl, terms.dataString to privacy.dataString)
        // The terms address lives on the test server's base URL.
        assertTrue(AppServerConfig.termsUrl.startsWith(server.baseUrl()))
    }

    @Test
    fun logOut() {
        openAccount()
        app.tap("退出登录")
        app.text("退出").performClick()

        app.awaitText("邮箱登录")
        // Signing out clears the stored session.
        assertNull(session())
    }

    @Test
    fun deleteAccount() {
        openAccount()
        app.tap("注销账号")
        app.text("注销").performClick()

        app.awaitText("邮箱登录")
        assertNull(session())
        // The delete call must be in the server's request log, which a local sign-out alone would
        // not produce.
        assertTrue(server.requestLog().contains("POST v1/auth/delete-account"))
    }
}
