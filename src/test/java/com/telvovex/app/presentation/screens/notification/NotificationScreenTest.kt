/*
 * Runs two transcriptions through the test backend, each leaving a notification, then opens the
 * notification center from settings and checks the list. The later file's row sits above the
 * earlier one, both carry the finished label, and a shown time matches the screen's own
 * formatting. Tapping a row marks it read, which removes it from the screen and from the backend's
 * unread list.
 */
package com.telvovex.app.presentation.screens.notification

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telvovex.app.testing.AppStartRule
import com.telvovex.app.testing.AppStartRule.Account
import com.telvovex.app.testing.HostedTelvoVexApplication
import com.telvovex.app.testing.awaitHome
import com.telvovex.app.testing.transcribeRecording
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The notification center from the app's start: unread notifications newest first with their times; one marked read. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedTelvoVexApplication::class)
class NotificationScreenTest {
    @get:Rule
    val app = AppStartRule()

    @Test
    fun unreadNotificationsAreListedNewestFirstAndOneIsMarkedRead() = runBlocking {
        app.start(Account.SIGNED_IN)
        // Each finished transcription leaves a notification naming its file.
        app.transcribeRecording("早会.wav", seconds = 1)
        app.transcribeRecording("周会.wav", seconds = 2)
        // The expected time comes from the screen's own formatter, applied to the first unread
        // notification the client returns, so test and screen format the same value.
        val time = formatNotificationTime(app.client.getUnreadNotifications().first().createTime)

        app.awaitHome()
        app.compose.onNodeWithContentDescription("设置").performClick()
        app.tap("通知中心")

        app.awaitText("周会.wav")
        // A smaller top edge in root coordinates means the row is drawn higher on screen.
        val top = { name: String -> app.compose.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("周会.wav") < top("早会.wav"))
        assertEquals(2, app.compose.onAllNodesWithText("转写完成").fetchSemanticsNodes().size)
        // The formatted time has a four-digit year, then two-digit month, day, hour and minute.
        assertTrue(time.matches(Regex("""\d{4}-\d{2}-\d{2} \d{2}:\d{2}""")))
        // Both notifications can fall in the same minute, so the time may match more than one
        // node; only the first is checked.
        app.compose.onAllNodesWithText(time)[0].assertExists()

        app.compose.onNodeWithText("周会.wav").performClick()

        // The wait ends once no node shows the tapped file's name.
        app.await { true.takeIf { app.compose.onAllNodesWithText("周会.wav").fetchSemanticsNodes().isEmpty() } }
        app.compose.onNodeWithText("早会.wav").assertExists()
        // On the backend only the untapped notification is still unread.
        assertEquals(listOf("早会.wav"), app.client.getUnreadNotifications().map { it.content })
    }
}
