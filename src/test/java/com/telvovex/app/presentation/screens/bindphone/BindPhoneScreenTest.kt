package com.telvovex.app.presentation.screens.bindphone

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.telvovex.app.testing.AppStartRule
import com.telvovex.app.testing.AppStartRule.Account
import com.telvovex.app.testing.HostedTelvoVexApplication
import java.time.Duration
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

/** The bind-phone gate of an account without a phone: code with its countdown, sign out (binding is MainActivityTest's). */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedTelvoVexApplication::class)
class BindPhoneScreenTest {
    @get:Rule
    val app = AppStartRule()

    /** Starts signed in without a phone and waits for the gate (the session store answers off the main thread). */
    private fun start() {
        app.start(Account.SIGNED_IN_WITHOUT_PHONE)
        app.awaitText("确认绑定")
    }

    /** The send-code button while it counts down ("59s"). */
    private fun countdown() = app.compose.onNode(hasClickAction() and hasText("s", substring = true))

    private fun SemanticsNodeInteraction.exists() = runCatching { assertExists() }.isSuccess

    /** Waits in real time, running only what is due on the main looper: its clock (and the countdown) stands still. */
    private fun <T : Any> waitUnclocked(probe: () -> T?): T {
        repeat(4000) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(5)
        }
        error("nothing after 20 s")
    }

    private fun SemanticsNodeInteraction.seconds() =
        fetchSemanticsNode().config[SemanticsProperties.Text].single().text.removeSuffix("s").toInt()

    @Test
    fun sendingTheCodeCountsDownAMinute() {
        start()
        app.compose.onNodeWithText("手机号").performTextInput("13900139000")
        app.compose.onNodeWithText("发送验证码").performClick()
        waitUnclocked { app.backend.server.lastSmsCode("13900139000")?.takeIf { countdown().exists() } }
        assertEquals(60, countdown().assertIsNotEnabled().seconds())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        app.awaitText("发送验证码")
        app.compose.onNodeWithText("发送验证码").assertIsEnabled()
    }

    @Test
    fun signingOutLeavesForSignIn() {
        start()
        app.compose.onNodeWithText("退出登录").performClick()

        app.awaitText("邮箱登录")
        assertNull(runBlocking { app.client.sessionFlow.first() })
    }
}
