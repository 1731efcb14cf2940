/*
 * Exercises the recording detail screen against the test server and Robolectric's media player.
 * record writes a tone WAV, gives ShadowMediaPlayer its duration and inserts a RecordingFile
 * titled 周会. transcribed uploads, transcribes and syncs that recording through the repository, and
 * open navigates to its route and waits for the title. The tests drive playback, transcription and
 * summary settings, edits, renaming, deletion and sharing, then check both the screen and the
 * database or backend. Shares are read from the chooser intents the application started and from
 * the files under cache/share.
 */
package com.telvovex.app.presentation.screens.detail

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.core.content.FileProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.telvovex.app.data.repository.RecordingRepository
import com.telvovex.app.data.worker.TranscriptionWorker
import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.domain.model.SummaryStatus
import com.telvovex.app.domain.model.TranscriptionStatus
import com.telvovex.app.presentation.navigation.Screen
import com.telvovex.app.testing.AppStartRule
import com.telvovex.app.testing.HostedTelvoVexApplication
import com.telvovex.app.testing.PlaybackSpeedMediaPlayer
import com.telvovex.app.testing.toneWav
import com.telvovex.app.testing.useWifi
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The recording detail screen from the app's start: a recording of the signed-in account is opened
 * by its route and played, transcribed, summarised, edited and shared there.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedTelvoVexApplication::class, shadows = [PlaybackSpeedMediaPlayer::class])
class RecordingDetailScreenTest {
    @get:Rule
    val app = AppStartRule()

    private val repository get() = app.transcriptionRepository
    /**
     * A new RecordingRepository is built on every access from the transcription repository's DAO
     * and backend client, so it reads the same database the screen writes.
     */
    private val recordings get() = RecordingRepository(repository.recordingFilesDao, repository.backendApiClient)

    @Before
    fun startSignedIn() {
        // FileProvider keeps the roots it read in a static cache: forget the last test's folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Each test starts signed in and on Wi-Fi, after the FileProvider cache is cleared.
        app.start(AppStartRule.Account.SIGNED_IN)
        // On Wi-Fi, so the app uploads without asking about mobile data.
        app.app.useWifi()
    }

    @Test
    fun opensARecordingAndGoesBack() {
        val id = record("weekly.wav", 4)
        open(id)
        app.compose.onNodeWithText("周会").assertExists()
        app.compose.onNodeWithText("转写").assertExists()
        app.compose.onNodeWithText("总结").assertExists()

        app.compose.onNodeWithContentDescription("返回").performClick()
        assertEquals(Screen.Home.route, app.currentRoute())
    }

    @Test
    fun playsPausesSeeksPlaysATappedSegmentAndChangesSpeed() {
        // A 25 s tone, silent from 10 s to 20 s; the test later expects the second speaker's
        // segment to start at 0:20.
        val id = transcribed(record("weekly.wav", 25, silentFrom = 10, silentTo = 20))
        open(id)

        // A speed tapped before the first play is the speed the player plays at.
        var player: MediaPlayer? = null
        // Captures the MediaPlayer created at the first play, so its actual playback speed can be
        // compared with the label.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        app.compose.onNodeWithText("1.0x").performClick()
        // Three seconds of play (the position shows whole seconds, rounded up), then a pause holds it.
        app.compose.onNodeWithContentDescription("播放").performClick()
        // The speed label shown after play must match the speed the player was given.
        app.compose.onNodeWithText("${player!!.playbackParams.speed}x").assertExists()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        app.compose.onNodeWithContentDescription("暂停").performClick()
        // Either value is accepted: the position is rounded up to whole seconds, and three seconds
        // of looper time can land on either side of 0:03.
        val played = app.compose.onNode(hasText("0:03") or hasText("0:04")).fetchSemanticsNode().config[SemanticsProperties.Text]
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Two more seconds after the pause must leave the shown position where it was.
        app.compose.onNodeWithText(played.single().text).assertExists()

        // Seeks by setting the slider's progress to 12 through its semantics action, which must
        // show 0:12.
        app.compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }
        app.compose.onNodeWithText("0:12").assertExists()

        // The second speaker's segment starts at 0:20: a tap on its time plays from there.
        showSegment(1)
        // Before the tap, no segment is marked as playing.
        app.compose.onNodeWithText("播放中").assertDoesNotExist()
        // Tapping the segment's start time must start playback from there and mark the segment as
        // playing.
        app.compose.onAllNodesWithText("0:20")[0].performClick()
        app.compose.onNodeWithContentDescription("暂停").assertExists()
        app.compose.onNodeWithText("播放中").assertExists()

        app.compose.onNodeWithText("1.0x").performClick()
        app.compose.onNodeWithText("1.5x").performClick()
        app.compose.onNodeWithText("2.0x").assertExists()
    }

    @Test
    fun transcribesThroughTheWorkerWithContextHotwordTableAndModel() = runBlocking {
        // Creates a hot-word table and keeps its id to compare with the task the worker later
        // sends.
        val tableId = repository.createHotWordVocabulary("项目", listOf("交付周期", "报价")).toLong()
        val id = record("call.wav", 12)
        // Uploads without the initial delay, so the recording is on the backend before
        // transcription starts.
        assertTrue(repository.autoUploadRecording(id, skipInitialDelay = true))
        open(id)

        app.compose.onNodeWithText("转写模型").performClick()
        pick("腾讯云中英大模型2.0")
        app.awaitText("腾讯云中英大模型2.0")
        app.compose.onNodeWithText("热词").performClick()
        pick("项目")
        app.compose.onNodeWithText("开始将音频转写成文字").performScrollTo().performClick()
        app.compose.onNodeWithText("录音背景介绍").performTextInput("客户电话")
        app.compose.onNodeWithText("立即生成").performClick()

        // The worker runs when the network is there; then the background sync fetches the result.
        val work = app.await {
            WorkManager.getInstance(app.app).getWorkInfosForUniqueWork("${TranscriptionWorker.WORK_NAME_PREFIX}$id")
                .get().firstOrNull()
        }
        // Marks the work's constraints as met, so the test WorkManager runs it.
        WorkManagerTestInitHelper.getTestDriver(app.app)!!.setAllConstraintsMet(work.id)
        // Waits until the worker has stored the backend task id on the recording.
        val taskId = app.await { runBlocking { repository.recordingFilesDao.getRecordingByIdSync(id)?.transcribeTaskId } }
        val task = repository.backendApiClient.getTranscribeTask(taskId)
        // The backend task must carry the chosen model, the typed context and the table id.
        assertEquals(listOf("tencent_asr_zh_en_2_0", "客户电话", tableId), listOf(task.asrModel, task.context, task.userHotwordTableId))
        // The background sync that fetches the finished result is run by hand here.
        repository.syncPendingTranscriptions()

        // Once transcribed, the screen shows the table's hot words and no longer offers to start a
        // transcription.
        app.awaitText("热词：交付周期", substring = true)
        app.compose.onNodeWithText("开始将音频转写成文字").assertDoesNotExist()
    }

    @Test
    fun startsTheTranscriptionOfAFailedRecordingAgainByHand() = runBlocking {
        val id = record("call.wav", 6)
        assertTrue(repository.autoUploadRecording(id, skipInitialDelay = true))
        // Marking the uploaded recording FAILED is what makes the screen offer a manual restart.
        repository.updateTranscriptionStatus(id, TranscriptionStatus.FAILED)
        open(id)
        app.compose.onNodeWithText("转写失败").assertExists()

        app.compose.onNodeWithText("开始将音频转写成文字").performScrollTo().performClick()
        app.compose.onNodeWithText("立即生成").performClick()

        // A manual restart creates the backend task directly: a task id appears, the status turns
        // PROCESSING, and no worker is enqueued.
        val taskId = app.await { runBlocking { recording(id).transcribeTaskId } }
        app.compose.onNodeWithText("正在转写中...").assertExists()
        assertEquals(TranscriptionStatus.PROCESSING, recording(id).transcriptionStatus)
        assertEquals(taskId, repository.backendApiClient.getTranscribeTask(taskId).id)
        assertNull(WorkManager.getInstance(app.app).getWorkInfosForUniqueWork("${TranscriptionWorker.WORK_NAME_PREFIX}$id").get().firstOrNull())
    }

    @Test
    fun choosesTheRecognitionModelAndLanguage() = runBlocking {
        open(record("call.wav", 4))

        app.compose.onNodeWithText("转写模型").performClick()
        pick("腾讯云中英大模型2.0")
        app.compose.onNodeWithText("识别语言").performClick()
        pick("英文")

        app.awaitText("腾讯云中英大模型2.0")
        app.awaitText("英文")
        // The chosen model and language are stored in the repository, not only shown on screen.
        assertEquals("tencent_asr_zh_en_2_0", repository.getAsrModel())
        assertEquals("en", repository.getAsrLanguage())
    }

    @Test
    fun choosesTemplateAndSummaryModelAndMakesTheSummaryAgain() = runBlocking {
        // The summary made with the task fails.
        app.backend.server.failNextSummaries(1)
        // transcribed requires the summary to have ended FAILED because of the failure set above.
        val id = transcribed(record("interview.wav", 12), SummaryStatus.FAILED)
        val taskId = recording(id).transcribeTaskId!!
        open(id)
        app.compose.onNodeWithText("总结").performClick()
        app.compose.onNodeWithText("总结生成失败，转写完成后可手动生成总结").assertExists()

        app.compose.onNodeWithText("总结提示词模板").performClick()
        pick("讨论摘要")
        app.awaitText("讨论摘要")
        app.compose.onNodeWithText("总结AI模型").performClick()
        pick("DeepSeek V4 Pro")
        app.awaitText("DeepSeek V4 Pro")
        // Retry asks the server for a new summary of the same task, using the template and model
        // just picked.
        app.compose.onNodeWithText("重试").performClick()

        // The new summary must contain the picked template's name in brackets, and the request
        // must name the task's id.
        app.awaitText("【讨论摘要】", substring = true)
        assertTrue("POST v1/transcribe/tasks/$taskId/summary" in app.backend.server.requestLog())
        assertEquals("deepseek-v4-pro", repository.getSummaryModel())
    }

    @Test
    fun editsASegment() = runBlocking {
        val id = transcribed(record("weekly.wav", 12))
        open(id)
        // The first segment's content, read from the database, is the text to double-click.
        val first = repository.getSegmentsForFile(id).first().first()
        showSegment(0)

        // A double-click opens the segment's editor, and onNode then requires exactly one node
        // with SetText, the editor's field.
        app.compose.onNodeWithText(first.content).performTouchInput { doubleClick() }
        app.compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetText)).performTextClearance()
        app.compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetText)).performTextInput("改过的发言")
        app.compose.onNodeWithContentDescription("保存").performClick()

        app.awaitText("改过的发言")
        assertEquals("改过的发言", repository.getSegmentsForFile(id).first().first().content)
    }

    @Test
    fun renamesASpeakerForOneSegmentAndForAll() = runBlocking {
        // Two speakers take turns: segments 1 and 3 are 发言者1, 2 and 4 are 发言者2.
        val id = transcribed(record("panel.wav", 40))
        open(id)
        fun speakers() = runBlocking { repository.getSegmentsForFile(id).first().map { it.speaker } }
        assertEquals(listOf("发言者1", "发言者2", "发言者1", "发言者2"), speakers())

        showSegment(0)
        app.compose.onAllNodesWithText("发言者1")[0].performClick()
        app.compose.onNodeWithText("同步修改所有同名发言者").assertExists()
        app.compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetText)).performTextClearance()
        app.compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetText)).performTextInput("张三")
        // Together with the next rename, this shows the dialog renames every same-named speaker by
        // default: after this toggle click only segment 0 changes and segment 2 keeps 发言者1.
        app.compose.onNode(isToggleable()).performClick()
        app.compose.onNodeWithText("确定").performClick()
        app.await { speakers().takeIf { it[0] == "张三" } }
        assertEquals(listOf("张三", "发言者2", "发言者1", "发言者2"), speakers())

        showSegment(1)
        app.compose.onAllNodesWithText("发言者2")[0].performClick()
        app.compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetText)).performTextClearance()
        app.compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetText)).performTextInput("李四")
        // Without touching the toggle, both 发言者2 segments become 李四.
        app.compose.onNodeWithText("确定").performClick()
        app.await { speakers().takeIf { "发言者2" !in it } }
        assertEquals(listOf("张三", "李四", "发言者1", "李四"), speakers())
    }

    @Test
    fun editsTheSummary() = runBlocking {
        val id = transcribed(record("weekly.wav", 12))
        open(id)
        app.compose.onNodeWithText("总结").performClick()

        // The stored summary text is the node to double-click for editing.
        app.compose.onNodeWithText(recording(id).summaryContent!!).performTouchInput { doubleClick() }
        app.compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetText)).performTextClearance()
        app.compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetText)).performTextInput("# 要点\n改过的总结")
        app.compose.onNodeWithText("保存").performClick()

        app.awaitText("# 要点\n改过的总结")
        assertEquals("# 要点\n改过的总结", recording(id).summaryContent)
        // Saving an edit also marks the summary as edited locally.
        assertTrue(recording(id).summaryEditedLocally)
    }

    @Test
    fun renamesTheRecordingButNotToABlankTitle() = runBlocking {
        val id = record("weekly.wav", 4)
        open(id)

        app.compose.onNodeWithContentDescription("更多").performClick()
        app.compose.onNodeWithText("修改标题").performClick()
        app.compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetText)).performTextClearance()
        // Saving an empty title shows an error and keeps the old title.
        app.compose.onNodeWithText("保存").performClick()
        app.awaitText("标题不能为空")
        assertEquals("周会", recording(id).title)

        app.compose.onNodeWithContentDescription("更多").performClick()
        app.compose.onNodeWithText("修改标题").performClick()
        app.compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetText)).performTextClearance()
        // The surrounding spaces are trimmed before the title is saved.
        app.compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetText)).performTextInput("  月度复盘 ")
        app.compose.onNodeWithText("保存").performClick()
        app.awaitText("月度复盘")
        assertEquals("月度复盘", recording(id).title)
    }

    @Test
    fun deletesTheRecordingAndItsAudio() = runBlocking {
        val id = record("weekly.wav", 4)
        // Keeps the audio path before deletion, so the test can check that the file is gone
        // afterwards.
        val audio = File(recording(id).filePath!!)
        open(id)

        app.compose.onNodeWithContentDescription("更多").performClick()
        app.compose.onNodeWithText("删除").performClick()
        app.compose.onNodeWithText("确定要删除该录音吗？此操作不可撤销。").assertExists()
        app.compose.onNodeWithText("删除").performClick()

        // Deletion returns to home; the database row and the audio file must both be gone.
        app.await { app.currentRoute()?.takeIf { it == Screen.Home.route } }
        assertNull(recordings.getRecordingById(id).first())
        assertFalse(audio.exists())
    }

    @Test
    fun sharesTranscriptAndSummaryAsMarkdownFiles() = runBlocking {
        val id = transcribed(record("weekly.wav", 12))
        open(id)

        app.compose.onNodeWithContentDescription("更多").performClick()
        app.compose.onNodeWithText("分享转写").performClick()
        // The transcript file is named after the file name without its extension: weekly.wav gives
        // weekly_transcript.md.
        val transcript = sharedText(nextShare(), "text/markdown", "weekly_transcript.md")
        assertTrue(transcript.startsWith("# 周会 — 转写\n"))
        // Each line reads "[m:ss] speaker: text", and the first segment starts at 0:00.
        assertTrue(transcript.contains("[0:00] 发言者1: 发言片段 1"))

        app.compose.onNodeWithContentDescription("更多").performClick()
        app.compose.onNodeWithText("分享总结").performClick()
        val summary = sharedText(nextShare(), "text/markdown", "weekly_summary.md")
        assertTrue(summary.startsWith("# 周会 — 总结\n"))
        // The stored summary is compared without its trailing whitespace.
        assertTrue(summary.contains(recording(id).summaryContent!!.trimEnd()))
    }

    @Test
    fun sharesTheAudioUnderItsTitle() = runBlocking {
        val id = record("weekly.wav", 4)
        open(id)

        app.compose.onNodeWithContentDescription("更多").performClick()
        app.compose.onNodeWithText("分享录音文件").performClick()

        val send = app.await { nextShare() }
        assertEquals("audio/*", send.type)
        // The audio is shared under the title plus the file's extension, 周会.wav, with bytes
        // identical to the recording.
        val bytes = sharedFile(send, "周会.wav").readBytes()
        assertTrue(bytes.contentEquals(File(recording(id).filePath!!).readBytes()))
    }

    @Test
    fun sendsTheTranscriptToAnAiApp() = runBlocking {
        val id = transcribed(record("weekly.wav", 12))
        open(id)

        app.awaitText("分享给AI大模型进行总结和提问")
        app.compose.onNodeWithText("分享给AI大模型进行总结和提问").performScrollTo().performClick()

        // The AI share goes out as plain text, not as a file.
        val send = nextShare()!!
        assertEquals("text/plain", send.type)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The text is a prompt, a blank line, then the transcript, and it ends with the summary.
        assertTrue(text.startsWith("请帮我总结以下会议内容：\n\n[0:00] 发言者1: 发言片段 1"))
        assertTrue(text.endsWith(recording(id).summaryContent!!))
    }

    /** Opens the recording's route and waits for it to load (its title shows). */
    private fun open(id: Long) {
        app.navigate(Screen.RecordingDetail.createRoute(id))
        app.awaitText("周会")
    }

    /** Taps the choice [text] in an open dialog once the options (loaded from the backend) are there. */
    private fun pick(text: String) {
        app.awaitText(text)
        app.compose.onNodeWithText(text).performClick()
    }

    /** Scrolls the transcript to segment [index] (the header is item 0). */
    private fun showSegment(index: Int) = app.compose.onNode(hasScrollToIndexAction()).performScrollToIndex(index + 1)

    private suspend fun recording(id: Long): RecordingFile = recordings.getRecordingById(id).first()!!

    /** The share sheet started last: the intent it offers. */
    private fun nextShare(): Intent? {
        // Lets pending UI work finish, so any share has been started before it is read.
        app.compose.waitForIdle()
        // Returns null when nothing was started, so callers can poll it with await.
        val chooser = shadowOf(app.app).nextStartedActivity ?: return null
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.also {
            assertEquals(Intent.ACTION_SEND, it.action)
        }
    }

    /**
     * Checks the MIME type and reads the shared file's text.
     */
    private fun sharedText(send: Intent?, type: String, fileName: String): String {
        assertEquals(type, send!!.type)
        return sharedFile(send, fileName).readText()
    }

    /** The file behind the FileProvider uri that [send] shares: cache/share/[fileName]. */
    private fun sharedFile(send: Intent, fileName: String): File {
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The uri must come from the app's FileProvider authority with the path /share/<name>,
        // which this maps to the cache folder's share directory.
        assertEquals(listOf("com.telvovex.app.fileprovider", "/share/$fileName"), listOf(uri.authority, uri.path))
        return File(app.app.cacheDir, "share/$fileName")
    }

    /** Uploads, transcribes and fetches the result the way the app's workers and sync do. */
    private fun transcribed(id: Long, summary: SummaryStatus = SummaryStatus.COMPLETED): Long = runBlocking {
        // The upload must succeed first; the task is then prepared and started with no overrides
        // and synced by the id the recording now holds.
        assertTrue(repository.autoUploadRecording(id, skipInitialDelay = true))
        repository.transcribeForOwner(id, repository.prepareTranscription(id, null), null, null)
        repository.syncBackendTranscribeTask(recording(id).transcribeTaskId!!)
        // The summary status must be the one the caller expects: COMPLETED by default, or FAILED
        // when the server was told to fail summaries.
        assertEquals(summary, recording(id).summaryStatus)
        id
    }

    /**
     * A 16 kHz tone of [seconds], silent in [silentFrom, silentTo), saved in the app's music folder
     * as a recording titled 周会, and known to the media player.
     */
    private fun record(name: String, seconds: Int, silentFrom: Int = seconds, silentTo: Int = seconds): Long {
        // By default silentFrom and silentTo both equal seconds, so the silent range is empty and
        // the whole tone sounds.
        val file = File(app.app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), name)
        file.writeBytes(toneWav(seconds, silentFrom, silentTo))
        // ShadowMediaPlayer needs media info for a data source to play it; the duration is
        // seconds*1000 ms (25 s gives 25000) and the preparation delay is 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(seconds * 1000, 0))
        val now = System.currentTimeMillis()
        return runBlocking {
            // Every recording gets the title 周会, which open waits for and several tests check.
            recordings.insertRecording(
                RecordingFile(
                    fileName = name, title = "周会", filePath = file.path, fileSize = file.length(), duration = seconds,
                    downloadedAt = now, newExpiresAt = now, transcriptionStatus = TranscriptionStatus.NONE,
                    transcriptionContent = null, ossFileUrl = null, summaryStatus = SummaryStatus.NONE,
                    summaryContent = null, createdAt = now, updatedAt = now
                )
            )
        }
    }
}
