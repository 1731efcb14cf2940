/*
 * Drives the Wi-Fi transfer flow end to end through the app's Compose UI under Robolectric, with
 * AppStartRule's simulated card supplying the hotspot and the FTP server. Each test seeds
 * recordings with addFiles, then calls startConnected, openTransfer and joinHotspot in that order.
 * The order matters because the app's network request only exists after the dialog's button is
 * tapped, and joinHotspot then plays Android's part. Assertions read the card's state, the app's
 * stored recordings, the network bound to the process and the WorkManager jobs. The @After hook
 * clears the two FTP system properties that joinHotspot sets, so a later test starts without them.
 */
package com.telvovex.app.presentation.screens.wifi

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.telvovex.app.data.worker.RecordingUploadWorker
import com.telvovex.app.presentation.navigation.Screen
import com.telvovex.app.presentation.screens.home.BleSyncState
import com.telvovex.app.presentation.screens.home.HomeViewModel
import com.telvovex.app.presentation.viewmodel.WiFiTransferState
import com.telvovex.app.testing.AppStartRule
import com.telvovex.app.testing.HostedTelvoVexApplication
import com.telvovex.app.testing.connectCard
import com.telvovex.app.testing.startAtHome
import com.telvovex.app.testing.useWifi
import java.io.File
import java.net.ServerSocket
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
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
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo

/** Wi-Fi fast transfer from home's "快传", with the simulated card connected: hotspot, FTP download, save, delete, upload. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedTelvoVexApplication::class)
class WiFiTransferTest {
    @get:Rule
    val app = AppStartRule()

    /**
     * A getter, so the card is looked up on each use rather than when the test instance is built.
     */
    private val card get() = app.card.card

    private val connectivity get() = app.app.getSystemService(ConnectivityManager::class.java)!!

    /** Recordings on the card, named as the card names them. */
    private fun addFiles(count: Int = 3, size: Int = 200_000): Map<String, ByteArray> =
        (1..count).associate { "AABBCCDDEEFF_2025011${it}093000.mp3" to Random(it).nextBytes(size + it) }
            .onEach { (name, bytes) -> app.card.addFile(name, bytes) }

    /**
     * Runs whether or not the test passed.
     */
    @After
    fun clearFtpSetting() {
        System.clearProperty(WiFiTransferViewModel.FTP_HOST_PROPERTY)
        System.clearProperty(WiFiTransferViewModel.FTP_PORT_PROPERTY)
    }

    /**
     * Both view models are scoped to home's back stack entry, so ViewModelProvider on it returns
     * the instances the screen uses, not new ones.
     */
    private fun entry() = app.navController()!!.getBackStackEntry(Screen.Home.route)

    private fun home(): HomeViewModel = ViewModelProvider(entry())[HomeViewModel::class.java]

    private fun transfer(): WiFiTransferViewModel = ViewModelProvider(entry())[WiFiTransferViewModel::class.java]

    /** Starts the app signed in and connects the card through home's search, as the user does. */
    private fun startConnected() {
        // Home must be up first, because connectCard starts from home's "搜索设备".
        app.startAtHome()
        app.connectCard()
    }

    /** "快传": waits until the card's hotspot is on and the dialog offers to join it. */
    private fun openTransfer() {
        // More than one node carries "快传", so the first is tapped.
        app.compose.onAllNodesWithText("快传")[0].performClick()
        // await polls until the probe gives non-null; takeIf turns false into null so polling goes
        // on.
        app.await { (card.isHotspotOn && app.shown("WiFi密码：12345678")).takeIf { it } }
    }

    /**
     * "WiFi已开启", then Android's part: the Wi-Fi network the app requested becomes available, a
     * network connected to the card's SSID. Its FTP server is the card's, on loopback (the setting).
     */
    private fun joinHotspot(ftpPort: Int = card.ftpPort): Network {
        // Requiring a click action picks the button out from any label with the same text.
        app.compose.onNode(hasText("WiFi已开启") and hasClickAction()).performClick()
        val request = app.await {
            // The callback is recognised by its class name starting with the view model's name,
            // which matches classes nested in or generated from it.
            shadowOf(connectivity).networkCallbacks.firstOrNull { it.javaClass.name.startsWith(WiFiTransferViewModel::class.java.name) }
        }
        val hotspot = ShadowNetwork.newInstance(42)
        // Registered as a connected TYPE_WIFI network, so the app sees a connected Wi-Fi network.
        shadowOf(connectivity).addNetwork(
            hotspot,
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
        // The connection info now reports the card's name as the SSID.
        shadowOf(app.app.getSystemService(WifiManager::class.java)!!)
            .setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(card.name) })
        // Both properties are set before onAvailable, so they are in place when the app reacts to
        // the new network.
        System.setProperty(WiFiTransferViewModel.FTP_HOST_PROPERTY, card.ftpHost)
        System.setProperty(WiFiTransferViewModel.FTP_PORT_PROPERTY, ftpPort.toString())
        // Called directly, standing in for the system's delivery of the network to the app's
        // request.
        request.onAvailable(hotspot)
        app.await { "已连接 ${card.name}".takeIf { app.shown(it) } }
        return hotspot
    }

    @Test
    fun startingStopsTheBleSyncListsTheFilesAndTurnsTheHotspotOn() {
        val files = addFiles()
        startConnected()
        // Waiting for Syncing first makes the Idle check below show that opening the transfer
        // stopped the sync, not that it never began.
        app.await { home().uiState.value.bleSyncState.takeIf { it is BleSyncState.Syncing } }

        openTransfer()
        assertEquals(BleSyncState.Idle, home().uiState.value.bleSyncState)
        app.compose.onNodeWithText("共 3 个录音文件待传输").assertExists()
        app.compose.onNodeWithText("WiFi名称：${card.name}").assertExists()
        // The card still holds every file and none is saved yet: listing does not download.
        assertEquals(files.keys, card.audioFiles().map { it.name }.toSet())
        assertTrue(files.keys.none { app.recording(it) != null })
    }

    @Test
    fun joiningTheHotspotBindsTheAppToItAndWaitsForTheDownload() {
        addFiles()
        startConnected()
        openTransfer()

        val hotspot = joinHotspot()
        // The app bound the whole process to the hotspot, so its FTP traffic goes over the card's
        // network.
        assertEquals(hotspot, connectivity.boundNetworkForProcess)
        assertTrue(transfer().transferState.value is WiFiTransferState.FTPConfirming)
        app.compose.onNodeWithText("开始下载").assertExists()
    }

    @Test
    fun everyFileIsDownloadedSavedAndDeletedOnTheCardThenTheHotspotGoesOff() {
        val files = addFiles()
        startConnected()
        openTransfer()
        joinHotspot()

        app.compose.onNodeWithText("开始下载").performClick()
        // Both must hold at once: the transfer is reported done and the card's hotspot is off.
        app.await { (app.shown("传输完成") && !card.isHotspotOn).takeIf { it } }
        app.compose.onNodeWithText("成功 3 个").assertExists()
        assertEquals(emptyList<File>(), card.audioFiles())
        // Each saved file matches, byte for byte, what addFiles put on the card.
        files.forEach { (name, bytes) -> assertArrayEquals(bytes, File(app.recording(name)!!.filePath!!).readBytes()) }
        // Null means the process binding to the hotspot was released after the transfer.
        assertNull(connectivity.boundNetworkForProcess)

        app.compose.onNodeWithText("关闭").performClick()
        // Closing the dialog shows every downloaded name in home's list.
        app.await { files.keys.all { app.shown(it) }.takeIf { it } }
    }

    @Test
    fun aFileThatIsNotTheListedSizeIsNeitherSavedNorDeleted() {
        val files = addFiles(count = 2)
        startConnected()
        openTransfer()
        val grown = files.keys.first()
        File(app.card.folder, grown).appendBytes(ByteArray(600)) // more than the 512 bytes allowed over the listed size
        joinHotspot()

        app.compose.onNodeWithText("开始下载").performClick()
        app.await { "传输完成".takeIf { app.shown(it) } }
        app.compose.onNodeWithText("失败 1 个").assertExists()
        // Only the grown file stays on the card; the other was saved and deleted.
        assertEquals(listOf(grown), card.audioFiles().map { it.name })
        assertNull(app.recording(grown))
        assertTrue(app.recording(files.keys.last()) != null)
    }

    @Test
    fun anFtpServerThatCannotBeReachedEndsTheTransferAndTurnsTheHotspotOff() {
        val files = addFiles(count = 1)
        startConnected()
        openTransfer()
        joinHotspot(ftpPort = ServerSocket(0).use { it.localPort }) // nothing listens there

        app.compose.onNodeWithText("开始下载").performClick()
        // The cast yields null until the state is an Error, and the result is kept only once the
        // hotspot is also off.
        app.await { (transfer().transferState.value as? WiFiTransferState.Error)?.takeIf { !card.isHotspotOn } }
        assertTrue(app.shown("FTP连接失败", substring = true))
        // A failed connection deletes nothing from the card.
        assertEquals(files.keys, card.audioFiles().map { it.name }.toSet())
        assertNull(connectivity.boundNetworkForProcess)
    }

    @Test
    fun theSavedFilesAreUploadedToTheBackend() {
        val files = addFiles(count = 2)
        // Auto-upload on, so each saved recording is queued for upload.
        runBlocking { app.preferences.setAutoUploadEnabled(true) }
        // Back on the phone's own Wi-Fi (with internet) once the hotspot is left.
        app.app.useWifi()
        startConnected()
        openTransfer()
        joinHotspot()
        app.compose.onNodeWithText("开始下载").performClick()
        app.await { "传输完成".takeIf { app.shown(it) } }

        // Queued as background uploads (an unmetered network, after the usual delay).
        val uploads = app.await {
            // Polls until two jobs are tagged, one per saved file.
            WorkManager.getInstance(app.app).getWorkInfosByTag(RecordingUploadWorker.TAG).get().takeIf { it.size == 2 }
        }
        val driver = WorkManagerTestInitHelper.getTestDriver(app.app)!!
        uploads.forEach {
            // The test driver lifts the delay and the network constraint; with AppStartRule's
            // SynchronousExecutor the work then runs on the test thread.
            driver.setInitialDelayMet(it.id)
            driver.setAllConstraintsMet(it.id)
        }
        app.await { files.keys.all { app.recording(it)?.uploadStatus == "UPLOADED" }.takeIf { it } }
        // One "upload-prepare" request per file, so each recording was uploaded exactly once.
        assertEquals(2, app.backend.server.requestLog().count { it.contains("upload-prepare") })
    }

    @Test
    fun cancellingMidwayTurnsTheHotspotOffAndLeavesTheRestOnTheCard() {
        val files = addFiles(count = 5, size = 100_000)
        card.setFtpDownloadRate(100_000) // about a second a file, so the rest are still to come
        startConnected()
        openTransfer()
        joinHotspot()
        app.compose.onNodeWithText("开始下载").performClick()
        // Waits until the download is well under way but, at about a second a file, not yet done.
        app.await { (transfer().transferState.value as? WiFiTransferState.Downloading)?.takeIf { it.currentIndex >= 2 } }

        // 关闭 is tapped while the download's progress reports wait on the main thread: they land after it.
        val close = app.text("关闭").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        // The pause lets progress reports pile up on the main thread before the tap.
        Thread.sleep(300)
        close()
        app.await { (app.shown("已取消传输") && !card.isHotspotOn).takeIf { it } }
        val left = card.audioFiles().map { it.name }
        // The range 1..4 says the download stopped partway: some files were taken off the card,
        // but not all five.
        assertTrue(left.size in 1..4)
        // None is lost: each is still on the card or saved.
        files.keys.forEach { assertTrue(it, it in left || app.recording(it) != null) }
        // Cancelling also releases the process binding to the hotspot.
        assertNull(connectivity.boundNetworkForProcess)
    }

    @Test
    fun anEmptyCardIsReportedAndItsHotspotStaysOff() {
        startConnected()
        // openTransfer isn't used here: it waits for a hotspot that never comes on.
        app.compose.onAllNodesWithText("快传")[0].performClick()
        app.await { "设备中没有音频文件".takeIf { app.shown(it) } }
        assertFalse(card.isHotspotOn)
    }
}
