package com.telvovex.app.presentation.screens.account

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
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
        server.setUsedMinutes(session()!!.userId, usedMinutes)
        app.await { app.navController() }
        app.navigate(Screen.Account.route)
        waitFor("已用 ${usedMinutes * 100 / 600}%")
    }

    private fun text(value: String): SemanticsNodeInteraction = app.compose.onNodeWithText(value)
    private fun tap(value: String) = text(value).performScrollTo().performClick()
    private fun waitFor(value: String) = app.await { app.compose.onAllNodesWithText(value).fetchSemanticsNodes().firstOrNull() }
    /** The icon button (no text) in the row of [value]. */
    private fun iconButtonBeside(value: String) =
        app.compose.onNode(hasClickAction() and hasAnySibling(hasText(value)) and !hasText("", substring = true))
    private fun session() = runBlocking { app.client.sessionFlow.first() }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun profileAndQuotaAreShownAndTheBarFillsWithTheUsedShare() {
        openAccount(usedMinutes = 450)
        text("tester").assertExists()
        text(AppStartRule.EMAIL).assertExists()
        text("150分钟").assertExists()
        text("600分钟").assertExists()

        // The bar runs from the quota items' left edge (13 dp before their labels) to 10 dp before its label.
        val dp = app.app.resources.displayMetrics.density
        val label = text("已用 75%").fetchSemanticsNode().boundsInWindow
        val left = text("每月可用").fetchSemanticsNode().boundsInWindow.left - 13 * dp
        val y = label.center.y.toInt()
        val window = app.activity.window.decorView
        val bar = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
        val pixels = ((left + 3).toInt() until (label.left - 10 * dp - 3).toInt()).map { bar.getPixel(it, y) }
        assertEquals(0.75, pixels.count { it == pixels.first() }.toDouble() / pixels.size, 0.03)
    }

    @Test
    fun errorsAreTitledAsFailedOperations() {
        openAccount()
        app.backend.server.stop()
        app.navigate(Screen.Home.route)
        app.navigate(Screen.Account.route)

        waitFor("操作失败")
        text("微信登录失败").assertDoesNotExist()
        assertTrue(app.compose.onAllNodesWithText("加载额度信息失败", substring = true).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun editNickname() {
        openAccount()
        iconButtonBeside(AppStartRule.EMAIL).performClick()
        text("昵称").performTextReplacement("录音达人")
        text("保存").performClick()

        waitFor("用户信息已更新，刷新后生效")
        text("知道了").performClick()
        text("录音达人").assertExists()
        assertEquals("录音达人", session()?.nickname)
    }

    @Test
    fun changePasswordChecksMatchAndLength() {
        openAccount()
        tap("修改密码")
        text("当前密码").performTextInput("wrong-pass")
        text("新密码").performTextInput("short")
        text("确认新密码").performTextInput("other")
        text("保存").performClick()
        text("两次输入的新密码不一致").assertExists()
        text("确认新密码").performTextReplacement("short")
        text("保存").performClick()
        text("新密码至少 8 位").assertExists()
        text("新密码").performTextReplacement("longer123")
        text("确认新密码").performTextReplacement("longer123")
        text("保存").performClick()
        waitFor("原密码错误")
        text("当前密码").performTextReplacement(AppStartRule.PASSWORD)
        text("保存").performClick()

        waitFor("密码修改成功")
        runBlocking {
            val captcha = app.client.getCaptcha()
            app.client.login(AppStartRule.EMAIL, "longer123", captcha.captchaId, server.captchaAnswer(captcha.captchaId))
        }
    }

    @Test
    fun apiKeyCreateCopyDelete() {
        openAccount()
        tap("创建新 Key")
        text("名称").performTextInput("Claude")
        text("创建").performClick()

        waitFor("Key 创建成功")
        val key = runBlocking { app.client.getMcpApiKeys() }.single()
        text("复制key和安装地址").performClick()
        val clipboard = app.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.startsWith(key.apiKey + "\n"))
        text("关闭").performClick()

        waitFor("Claude")
        iconButtonBeside("Claude").performScrollTo().performClick()
        text("删除").performClick()
        app.await { app.compose.onAllNodesWithText("Claude").fetchSemanticsNodes().takeIf { it.isEmpty() } }
        assertEquals(emptyList<Any>(), runBlocking { app.client.getMcpApiKeys() })
    }

    @Test
    fun bindPhoneDialogChangesThePhone() {
        openAccount()
        tap("手机号设置")
        text("手机号").performTextInput("13900139000")
        text("发送验证码").performClick()
        text("短信验证码").performTextInput(app.await { server.lastSmsCode("13900139000") })
        text("确认绑定").performClick()

        waitFor("139****9000")
        text("确认绑定").assertDoesNotExist()
    }

    @Test
    fun switchingToEnglishRecreatesInEnglish() {
        openAccount()
        tap("语言")
        text("English").performClick()

        app.await { app.compose.onAllNodesWithText("Account").fetchSemanticsNodes().firstOrNull() }
        text("我的").assertDoesNotExist()
    }

    @Test
    fun termsAndPrivacyOpenInTheBrowser() {
        openAccount()
        tap("用户协议")
        val terms = shadowOf(app.activity).nextStartedActivity
        tap("隐私政策")
        val privacy = shadowOf(app.activity).nextStartedActivity

        assertEquals(Intent.ACTION_VIEW, terms.action)
        assertEquals(AppServerConfig.termsUrl to AppServerConfig.privacyUrl, terms.dataString to privacy.dataString)
        assertTrue(AppServerConfig.termsUrl.startsWith(server.baseUrl()))
    }

    @Test
    fun logOut() {
        openAccount()
        tap("退出登录")
        text("退出").performClick()

        waitFor("邮箱登录")
        assertNull(session())
    }

    @Test
    fun deleteAccount() {
        openAccount()
        tap("注销账号")
        text("注销").performClick()

        waitFor("邮箱登录")
        assertNull(session())
        assertTrue(server.requestLog().contains("POST v1/auth/delete-account"))
    }

    @Test
    fun complaintsOpenFromTheAccount() {
        openAccount()
        tap("投诉与建议")
        assertEquals(Screen.Complaint.route, app.await { app.currentRoute()?.takeIf { it != Screen.Account.route } })
    }
}
