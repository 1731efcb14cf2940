/*
 * Exercises home from a real app start under Robolectric: connecting and binding the simulated
 * recorder card, battery and firmware readouts, recording, BLE file sync, and the recordings list
 * with its tabs, search, rename, delete and new-recording stamps. Setup goes through start, which
 * can plant a paired device in the DAO before startAtHome, and seed, which writes recordings
 * through RecordingRepository before the list loads. Checks read the Compose tree, the
 * HomeViewModel from the Home back-stack entry, and the DAOs behind TranscriptionRepository
 * reached by reflection. Most steps wait with app.await, each block ending in takeIf so it yields
 * null until its condition holds.
 */
package com.telvovex.app.presentation.screens.home

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import com.telvovex.app.data.local.db.dao.DeviceInfoDao
import com.telvovex.app.data.local.db.dao.PairedDeviceDao
import com.telvovex.app.data.local.db.entity.PairedDeviceEntity
import com.telvovex.app.data.repository.RecordingRepository
import com.telvovex.app.data.repository.TranscriptionRepository
import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.domain.model.SummaryStatus
import com.telvovex.app.domain.model.TranscriptionStatus
import com.telvovex.app.presentation.navigation.Screen
import com.telvovex.app.presentation.viewmodel.ConnectionState
import com.telvovex.app.testing.AppStartRule
import com.telvovex.app.testing.HostedTelvoVexApplication
import com.telvovex.app.testing.SimulatedCardRule.Companion.MAC
import com.telvovex.app.testing.SimulatedCardRule.Companion.SERIAL
import com.telvovex.app.testing.awaitCardReady
import com.telvovex.app.testing.awaitHome
import com.telvovex.app.testing.connectCard
import com.telvovex.app.testing.startAtHome
import com.telvovex.app.testing.transcribeRecording
import java.io.File
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPowerManager
import wy.android.vm.vmailib.bean.BleState
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.message.BleConnectStatusMessage
import wy.android.vm.vmailib.service.recorderManager

/** Home from the app's start: the recorder card (connect, bind, record, BLE sync) and the recordings list. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedTelvoVexApplication::class)
class HomeScreenTest {
    @get:Rule
    val app = AppStartRule()

    /**
     * A getter rather than a stored value, so it reads the card the rule holds at the time of use.
     */
    private val card get() = app.card.card

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 24 * 60 * 60 * 1000L

    /**
     * Scoping the provider to the Home back-stack entry returns the same HomeViewModel the screen
     * uses; getBackStackEntry throws if Home is not on the stack.
     */
    private fun home(): HomeViewModel =
        ViewModelProvider(app.navController()!!.getBackStackEntry(Screen.Home.route))[HomeViewModel::class.java]

    /**
     * Matching both the text and the Tab role keeps a tab apart from any list item or label with
     * the same words.
     */
    private fun tab(text: String) = app.compose.onNode(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    @Suppress("UNCHECKED_CAST")
    private fun <T> appDao(name: String): T =
        TranscriptionRepository::class.java.getDeclaredField(name).apply { isAccessible = true }.get(app.transcriptionRepository) as T

    /** Saves a recording as the app would have stored it. */
    private fun seed(
        name: String, downloadedAt: Long, newExpiresAt: Long = downloadedAt,
        status: TranscriptionStatus = TranscriptionStatus.NONE
    ) =
        runBlocking {
            // The repository is built over the app's own DAO and client, so the row lands in the
            // database the screen reads.
            RecordingRepository(app.transcriptionRepository.recordingFilesDao, app.client).insertRecording(
                RecordingFile(
                    fileName = name, filePath = null, fileSize = 10, duration = 3, downloadedAt = downloadedAt,
                    newExpiresAt = newExpiresAt, transcriptionStatus = status, transcriptionContent = null, ossFileUrl = null,
                    summaryStatus = SummaryStatus.NONE, summaryContent = null, createdAt = downloadedAt
                )
            )
        }

    /** Starts the app signed in, Bluetooth on; with [paired], the card is remembered from an earlier connection. */
    private fun start(paired: Boolean = false) {
        // The paired row is written before startAtHome so home already finds it when it opens.
        if (paired) runBlocking {
            appDao<PairedDeviceDao>("pairedDeviceDao").insertOrUpdate(PairedDeviceEntity(1, card.name, MAC, null, 0))
        }
        app.startAtHome()
    }

    /**
     * Disconnected means both that the card reports no link and that home shows its connect prompt
     * again.
     */
    private fun awaitDisconnected() = app.await { (!card.isConnected && app.shown("连接你的AI录音卡")).takeIf { it } }

    @Test
    @Suppress("DEPRECATION") // onRequestPermissionsResult: how the system answers the permission request
    fun connectingAsksForBluetoothPermissionsThenBluetoothBeforeTheSearch() {
        // Bluetooth starts off, so the search has to pass both the permission sheet and the
        // enable-Bluetooth prompt.
        val activity = app.start(AppStartRule.Account.SIGNED_IN, bluetooth = false)
        app.awaitHome()
        app.compose.onNodeWithText("搜索设备").performClick()
        app.compose.onNodeWithText("连接录音卡，\n需要你的授权").assertExists()
        app.compose.onNodeWithText("蓝牙权限").assertExists()

        app.compose.onNodeWithText("开启权限并连接").performClick()
        // Robolectric shows no system dialog, so the test grants what the activity asked for and
        // delivers the result itself; an IntArray of zeros marks every permission granted,
        // PERMISSION_GRANTED being 0.
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app.app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        app.compose.waitForIdle()
        app.compose.onNodeWithText("连接录音卡前，需要打开手机蓝牙，用于搜索并连接附近设备。").assertExists()

        app.compose.onNode(hasText("开启蓝牙") and hasClickAction()).performClick()
        // The enable request is answered the same way: the shadow adapter is switched on and
        // RESULT_OK is returned for the intent the activity started.
        shadowOf(app.app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        app.await { card.name.takeIf { app.shown(it) } }
        app.compose.onNodeWithText("发现并连接附近的录音卡设备").assertExists()
    }

    @Test
    fun thePairedCardIsReconnectedWhenHomeOpens() {
        start(paired = true)
        // No tap is made here, so the connection can only come from the paired row planted by
        // start.
        app.awaitCardReady()
        assertTrue(home().uiState.value.connectionState is ConnectionState.Connected)
        app.compose.onNodeWithText("已连接").assertExists()
    }

    @Test
    fun scanConnectReconnectDisconnect() {
        start()
        app.connectCard()
        // Subscribed after connectCard, so the wait below looks at events from the reconnect.
        val states = app.card.collect<BleConnectStatusMessage>(VMPenEventType.ConnectStatusEvent)

        // Reconnecting drops the link, connects again and runs the handshake again.
        app.compose.onNodeWithText("重连").performClick()
        app.await { states.lastOrNull()?.takeIf { it.state == BleState.ConnectSuccess } }
        // A link alone is not enough: the handshake must also leave the view model Connected and
        // the battery label refreshed.
        app.await { (home().uiState.value.connectionState is ConnectionState.Connected && app.shown("电量 80%")).takeIf { it } }

        app.compose.onNodeWithText("断开连接").performClick()
        awaitDisconnected()
        // Disconnecting clears the device info held in home's state.
        assertNull(home().uiState.value.deviceInfo)
    }

    @Test
    fun theCardIsBoundToTheSignedInAccount() {
        start()
        app.connectCard()
        // Bound without a made-up firmware version (none was read yet).
        assertEquals(listOf(SERIAL to null), runBlocking { app.client.getMyDevices() }.map { it.deviceSn to it.firmwareVersion })
        // The paired row and device info come from the app's own DAOs; for this card the stored
        // cpuId equals the serial.
        val paired = runBlocking { appDao<PairedDeviceDao>("pairedDeviceDao").getPairedDeviceSync() }!!
        assertEquals(card.name to MAC, paired.deviceName to paired.deviceMac)
        val info = runBlocking { appDao<DeviceInfoDao>("deviceInfoDao").getDeviceInfoSync() }!!
        assertEquals(SERIAL to SERIAL, info.deviceSn to info.cpuId)
    }

    @Test
    fun aCardBoundToAnotherAccountIsRefused() {
        // The serial is first bound to another seeded user, so the backend refuses the bind when
        // this account connects.
        app.backend.server.seedDevice(SERIAL, app.backend.server.seedUser("other@example.com", "secret456", null))
        start()
        app.compose.onNodeWithText("搜索设备").performClick()
        app.await { card.name.takeIf { app.shown(it) } }
        app.compose.onNodeWithText(card.name).performClick()

        app.await { "设备SN：$SERIAL 已被其他用户绑定".takeIf { app.shown(it) } }
        awaitDisconnected()
        // The refusal leaves the card unbound and the signed-in account with no devices.
        assertFalse(card.isBound)
        assertEquals(emptyList<Any>(), runBlocking { app.client.getMyDevices() })
    }

    @Test
    fun batteryAndFirmwareAreShownAndStored() {
        start()
        app.connectCard()
        app.compose.onNodeWithText("电量 80%").assertExists()

        // Changing the simulated battery shows nothing until the app reads again, so both reads
        // are issued directly through recorderManager.
        card.battery = 55
        recorderManager.readElectric()
        recorderManager.readFirmwareVer() // as the settings screen asks for it
        app.await { (app.shown("电量 55%") && app.shown("1.2.3")).takeIf { it } }
        // The readings must reach both the screen and the stored device info; the DAO read repeats
        // until both fields match.
        app.await { runBlocking { appDao<DeviceInfoDao>("deviceInfoDao").getDeviceInfoSync() }?.takeIf { it.batteryLevel == 55 && it.firmwareVersion == "1.2.3" } }
    }

    @Test
    fun recordingStartsAndStopsOnTheCard() {
        start()
        app.connectCard()
        app.compose.onNodeWithText("开始录音").performClick()
        app.await { (card.isRecording && app.shown("结束录音")).takeIf { it } }

        app.compose.onNodeWithText("结束录音").performClick()
        app.await { (!card.isRecording && app.shown("开始录音")).takeIf { it } }
    }

    @Test
    fun bleSyncSavesTheCardsFilesAndDeletesThemOnTheCard() {
        // Each file gets repeatable bytes seeded from its name's hash, sized 1,000 plus 50 per
        // name character; both names have 31 characters, giving 2,550 bytes each.
        val files = listOf("AABBCCDDEEFF_20250115093000.mp3", "AABBCCDDEEFF_20250116100000.mp3")
            .associateWith { Random(it.hashCode()).nextBytes(1_000 + it.length * 50) }
        files.forEach { (name, bytes) -> app.card.addFile(name, bytes) }
        start()
        app.connectCard()

        // Sync starts by itself after connecting; the wait holds until the card is empty, both
        // recordings exist and home reports completion.
        app.await { (card.audioFiles().isEmpty() && files.keys.all { app.recording(it) != null } && app.shown("同步完成")).takeIf { it } }
        files.forEach { (name, bytes) ->
            assertArrayEquals(bytes, File(app.recording(name)!!.filePath!!).readBytes())
            app.compose.onNodeWithText(name).assertExists()
        }
    }

    @Test
    fun aSyncOfAnEmptyCardCompletesAndLetsTheWakeLockGo() {
        start()
        app.connectCard()
        // The sync is started directly on the view model.
        home().startBleSync()
        app.await { (app.shown("同步完成") && app.shown("已同步 0")).takeIf { it } }
        // Once the sync completes the latest wake lock must be released; if none was ever taken,
        // getLatestWakeLock returns null and the !! fails the test.
        assertFalse(ShadowPowerManager.getLatestWakeLock()!!.isHeld)
    }

    @Test
    fun cancellingASyncKeepsTheRestOnTheCard() {
        val names = listOf("AABBCCDDEEFF_20250115093000.mp3", "AABBCCDDEEFF_20250116100000.mp3")
        // 200,000 random bytes per file keep the transfer running long enough to be cancelled
        // while the state is Syncing.
        names.forEach { app.card.addFile(it, Random.nextBytes(200_000)) }
        start()
        app.connectCard()
        app.await { home().uiState.value.bleSyncState.takeIf { it is BleSyncState.Syncing } }

        // The first matching node is tapped, since the label can match more than one node.
        app.compose.onAllNodesWithText("快传")[0].performClick()
        app.await { (home().uiState.value.bleSyncState == BleSyncState.Idle && !app.shown("同步中")).takeIf { it } }
        // Advances the main looper by three seconds so any delayed work on the card has run before
        // the files are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(names, card.audioFiles().map { it.name }.sorted())
        // Nothing partial is kept: neither file became a recording.
        assertTrue(names.none { app.recording(it) != null })
    }

    @Test
    fun tabsAndSearchFilterTheRecordings() {
        val now = System.currentTimeMillis()
        // One recording from now and one ten days old and already transcribed give each tab a
        // different result.
        seed("recent.mp3", now)
        seed("old-transcribed.mp3", now - 10 * day, status = TranscriptionStatus.COMPLETED)
        start()
        app.await { "old-transcribed.mp3".takeIf { app.shown(it) } }

        tab("最近").performClick()
        app.await { (!app.shown("old-transcribed.mp3") && app.shown("recent.mp3")).takeIf { it } }
        tab("已转写").performClick()
        app.await { (app.shown("old-transcribed.mp3") && !app.shown("recent.mp3")).takeIf { it } }
        tab("全部").performClick()
        // Search ignores case: RECENT finds recent.mp3 and hides both the other seeded recording
        // and the one the list shows without seeding.
        app.compose.onNode(hasSetTextAction()).performTextReplacement("RECENT")
        app.await { (app.shown("recent.mp3") && !app.shown("old-transcribed.mp3") && !app.shown("RecapMind 产品介绍")).takeIf { it } }
        app.compose.onNode(hasSetTextAction()).performTextReplacement("nothing like it")
        // Clearing a query that matched nothing brings back all three titles.
        app.compose.onNodeWithText("清除搜索").performClick()
        app.await { listOf("recent.mp3", "old-transcribed.mp3", "RecapMind 产品介绍").all { app.shown(it) }.takeIf { it } }
    }

    @Test
    fun renamingSavesTheTitleAndRefusesABlankOne() {
        seed("memo.mp3", System.currentTimeMillis())
        start()
        app.await { "memo.mp3".takeIf { app.shown(it) } }
        // A long press brings up the title field.
        app.compose.onNodeWithText("memo.mp3").performSemanticsAction(SemanticsActions.OnLongClick)
        app.compose.onNode(hasSetTextAction() and hasText("文件标题")).performTextReplacement("Weekly")
        app.compose.onNodeWithText("保存").performClick()
        app.await { app.recording("memo.mp3")?.title?.takeIf { it == "Weekly" && app.shown(it) } }

        app.compose.onNodeWithText("Weekly").performSemanticsAction(SemanticsActions.OnLongClick)
        // A title of only spaces is refused with an error, and the stored title stays as before.
        app.compose.onNode(hasSetTextAction() and hasText("文件标题")).performTextReplacement("   ")
        app.compose.onNodeWithText("保存").performClick()
        app.await { "标题不能为空".takeIf { app.shown(it) } }
        assertEquals("Weekly", app.recording("memo.mp3")!!.title)
    }

    @Test
    fun deletingRemovesTheRecording() {
        seed("memo.mp3", System.currentTimeMillis())
        start()
        app.await { "memo.mp3".takeIf { app.shown(it) } }
        app.compose.onNodeWithText("memo.mp3").performSemanticsAction(SemanticsActions.OnLongClick)
        app.compose.onNodeWithText("删除").performClick()
        app.compose.onNodeWithText("确定要删除该录音吗？此操作不可撤销。").assertExists()
        // The same label now belongs to the confirm button in the dialog, so this second tap
        // deletes.
        app.compose.onNodeWithText("删除").performClick()
        app.await { (app.recording("memo.mp3") == null && !app.shown("memo.mp3")).takeIf { it } }
    }

    @Test
    fun downloadNewStampsEveryNewRecordingNotOnlyTheShownOnes() {
        val now = System.currentTimeMillis()
        // Downloaded ten days ago yet new for one more day, so the recent tab hides it while it
        // still counts as new.
        seed("new-but-old.mp3", downloadedAt = now - 10 * day, newExpiresAt = now + day)
        start()
        tab("最近").performClick()
        app.await { (!app.shown("new-but-old.mp3")).takeIf { it } }

        // The download must stamp every new recording, including ones the current tab hides;
        // afterwards the expiry lies beyond now + 6 days, where it was now + 1 day before.
        app.compose.onNodeWithText("发现新录音，点击下载").performClick()
        app.await { "new-but-old.mp3".takeIf { app.shown(it) } }
        assertTrue(app.recording("new-but-old.mp3")!!.newExpiresAt > now + 6 * day)
    }

    @Test
    fun pendingTranscriptionsAreSyncedInTheBackground() {
        start()
        // Uploaded on Wi-Fi and transcribed with the default model (volcengine_doubao_2_0).
        runBlocking { app.transcribeRecording("meeting.wav", seconds = 3) }
        // Home polls the backend for it (every 30 s while something is pending).
        app.await(70_000) { app.recording("meeting.wav")!!.takeIf { it.transcriptionStatus.equals("completed", true) } }
    }

    @Test
    fun userChipOpensTheAccountAndTheGearTheSettings() {
        start()
        app.compose.onNodeWithText("tester").performClick()
        assertEquals(Screen.Account.route, app.currentRoute())
        // Back returns to home so the gear can be tapped next.
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.compose.onNodeWithContentDescription("设置").performClick()
        assertEquals(Screen.Settings.route, app.currentRoute())
    }
}
