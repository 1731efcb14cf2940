package com.telvovex.app.presentation.screens.task

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import com.telvovex.app.presentation.navigation.Screen
import com.telvovex.app.testing.AppStartRule
import com.telvovex.app.testing.AppStartRule.Account
import com.telvovex.app.testing.HostedTelvoVexApplication
import com.telvovex.app.testing.addTasksLike
import com.telvovex.app.testing.transcribeRecording
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The transcription task list from the app's start (a push tap on a task whose recording the app
 * doesn't hold leads there): remaining minutes, pages, refresh, opening a task.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedTelvoVexApplication::class)
class TranscribeTaskListScreenTest {
    @get:Rule
    val app = AppStartRule()

    @Test
    fun pushTapOnATaskWithoutItsRecordingListsTasksWithTheRemainingMinutesPageByPage() = runBlocking<Unit> {
        app.start(Account.SIGNED_IN)
        // The oldest task has a summary and so its title; the twenty after it show the file's name.
        val (recordingId, first) = app.transcribeRecording("meeting.wav")
        app.addTasksLike(first, 20)
        val title = app.client.getTranscribeTask(first).summaryTitle!!
        // The app no longer holds the recording, so a tap on the task's push opens the task list.
        app.transcriptionRepository.recordingFilesDao.deleteRecordingById(recordingId)

        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("recapmind://transcription/task/$first")))

        app.awaitText("剩余转写时长")
        app.awaitText("579 分钟")
        app.compose.onAllNodesWithText("meeting.wav")[0].assertExists()
        app.compose.onNodeWithText(title).assertDoesNotExist()
        // Header and twenty tasks; the end of the list asks for the second page, whose task comes
        // in below the end.
        val list = app.compose.onNode(hasScrollAction())
        app.await<Any> { list.performScrollToIndex(21); app.compose.onAllNodesWithText(title).fetchSemanticsNodes().firstOrNull() }
    }

    @Test
    fun refreshShowsNewTasksAndMinutes() = runBlocking<Unit> {
        app.start(Account.SIGNED_IN)
        val (_, first) = app.transcribeRecording("meeting.wav")
        app.navigate(Screen.TranscribeTaskList.route)
        app.awaitText("599 分钟")
        app.addTasksLike(first, 1)

        app.compose.onNodeWithContentDescription("刷新").performClick()

        app.awaitText("598 分钟")
        app.compose.onNodeWithText("meeting.wav").assertExists()
    }

    @Test
    fun taskOpensItsRecording() = runBlocking<Unit> {
        app.start(Account.SIGNED_IN)
        val (recordingId, first) = app.transcribeRecording("meeting.wav")
        app.navigate(Screen.TranscribeTaskList.route)
        val title = app.client.getTranscribeTask(first).summaryTitle!!
        app.awaitText(title)

        app.compose.onNodeWithText(title).performClick()

        app.await { app.navController()!!.currentBackStackEntry?.takeIf { it.destination.route == Screen.RecordingDetail.route } }
        assertEquals(recordingId, app.navController()!!.currentBackStackEntry!!.arguments!!.getLong("recordingId"))
    }
}
