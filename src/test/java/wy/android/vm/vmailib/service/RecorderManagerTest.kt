/*
 * Drives the device library through its public recorderManager calls against a simulated recorder
 * card, one behaviour per test. Each test gets a fresh card and folder from the rule, starts the
 * library with startLibrary and links to the card with connect. It then registers collectors for
 * the events it expects before it issues the command, because collect only gathers messages
 * dispatched after it is called. Replies arrive on the main looper, so every check waits through
 * card.await, which runs that looper until the probe yields a value or the timeout fails the test.
 * Effects on the card side (files, recording, hotspot, binding) are checked on the card object and
 * its folder.
 */
package wy.android.vm.vmailib.service

import android.app.Application
import android.os.Looper
import com.telvovex.app.testing.SimulatedCardRule
import java.io.File
import java.time.Duration
import kotlin.random.Random
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import wy.android.vm.vmailib.bean.BleState
import wy.android.vm.vmailib.bean.FtpInfo
import wy.android.vm.vmailib.bean.LiveMeetState
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.message.BleAudioFileListMessage
import wy.android.vm.vmailib.message.BleConnectStatusMessage
import wy.android.vm.vmailib.message.BleFileDownloadMessage
import wy.android.vm.vmailib.message.CommandResultMessage
import wy.android.vm.vmailib.message.DeviceRecordStatusMessage
import wy.android.vm.vmailib.message.DeviceSNMessage
import wy.android.vm.vmailib.message.ElectricMessage
import wy.android.vm.vmailib.message.FirmwareMessage
import wy.android.vm.vmailib.message.NewFileImportMessage
import wy.android.vm.vmailib.message.RemoveFileMessage
import wy.android.vm.vmailib.message.StorageSpaceMessage

/** The device library's jobs, driven through recorderManager against the simulated card. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecorderManagerTest {
    /**
     * As a JUnit rule, it builds a new card, folder and air before each test, and after each test
     * it releases recorderManager, destroys the hosted service and deletes the folder, so no test
     * sees another's state.
     */
    @get:Rule
    val card = SimulatedCardRule()

    @Test
    fun scansTheCardAndConnects() {
        card.startLibrary()
        // startLibrary only binds the service and waits for it, so no BLE link exists until
        // connect runs.
        assertFalse(recorderManager.isBleConnected())
        card.connect()
        assertTrue(recorderManager.isBleConnected())
        assertEquals(SimulatedCardRule.MAC, recorderManager.getCurrentDeviceMac())
        assertTrue(card.card.isConnected)
    }

    @Test
    fun readsBatterySerialNumberAndStorage() {
        // The battery and capacity are set before the library connects and reads them; 250,000 of
        // 1,000,000 bytes are taken by the file added next.
        card.card.battery = 63
        card.card.setCapacityBytes(1_000_000)
        card.addFile("A_20250115093000.mp3", ByteArray(250_000))
        card.startLibrary()
        card.connect()
        // Collectors are registered after connect but before the read calls, so they see the
        // replies and nothing from the connect sequence.
        val battery = card.collect<ElectricMessage>(VMPenEventType.PenElectricEvent)
        val sn = card.collect<DeviceSNMessage>(VMPenEventType.DeviceSNEvent)
        val storage = card.collect<StorageSpaceMessage>(VMPenEventType.StorageSpaceEvent)
        recorderManager.readElectric()
        recorderManager.readDeviceSN18()
        recorderManager.readStorageSpace()
        assertEquals(63, card.await { battery.firstOrNull() }.electric)
        // Only a DeviceSNMessage whose cmd is CMD_REAL_SN counts; any other message on the same
        // event is skipped.
        assertEquals(SimulatedCardRule.SERIAL, card.await { sn.firstOrNull { it.cmd == DeviceSNMessage.CMD_REAL_SN } }.sn)
        val space = card.await { storage.firstOrNull() }
        // 25 % of the capacity used: 75 % free
        assertEquals(75L, (space.totalSpace - space.usedSpace) * 100 / space.totalSpace)
    }

    @Test
    fun serialNumberPaddedWithZeroBytesIsReadWithoutThem() {
        // A 20-byte reply: four leading bytes, the eight characters, then eight zero bytes that
        // parseResponse must leave out of sn; the second argument 2 is passed as it stands.
        val reply = byteArrayOf(0x5A, 21, 0x18, 1) + "TVXC2501".toByteArray() + ByteArray(8)
        assertEquals("TVXC2501", DeviceSnProtocol.parseResponse(reply, 2)?.sn)
    }

    @Test
    fun listsTheFilesOnTheCard() {
        // Five mp3 names ending 093001 to 093005 plus one wav; file i gets 1000 × (i + 1) bytes,
        // so the sizes run from 1000 to 6000 in the same order.
        val names = (1..5).map { "AC233F000042_2025011509300$it.mp3" } + "AC233F000042_20250115093100.wav"
        names.forEachIndexed { i, n -> card.addFile(n, ByteArray(1000 * (i + 1))) }
        card.startLibrary()
        card.connect()
        val lists = card.collect<BleAudioFileListMessage>(VMPenEventType.BleAudioFileListEvent)
        val newFiles = card.collect<NewFileImportMessage>(VMPenEventType.NewFileImportEvent)
        recorderManager.checkNewFile()
        // checkNewFile is answered with a NewFileImportMessage, and the test expects state 1 with
        // six files on the card before it asks for the list.
        assertEquals(1, card.await { newFiles.firstOrNull() }.state)
        recorderManager.queryLocalAudioFiles() // a list longer than one packet
        val files = card.await { lists.firstOrNull() }.audioFiles
        // The whole list must come back in the order the files were added, with none missing or
        // repeated across packets.
        assertEquals(names, files.map { it.fileName })
        assertEquals(listOf(1000L, 2000L, 3000L, 4000L, 5000L, 6000L), files.map { it.fileSize })
        // The format comes from the file name, so the last entry, the .wav, reports wav.
        assertEquals("wav", files.last().getAudioFormat())
    }

    @Test
    fun downloadsAFileOverBle() {
        // A fixed seed gives the same 1000 bytes on every run, so a failure can be reproduced.
        val content = Random(7).nextBytes(1000)
        card.addFile("AC233F000042_20250115093000.mp3", content)
        card.startLibrary()
        card.connect()
        val progress = card.collect<BleFileDownloadMessage>(VMPenEventType.BleFileDownloadEvent)
        val staged = File.createTempFile("ble", ".part")
        recorderManager.startBleDownloadFile("AC233F000042_20250115093000.mp3", staged.path)
        // Waiting for the first status other than downloading catches success and failure alike,
        // so a failed download shows up in the next assertion rather than as a timeout.
        val done = card.await { progress.firstOrNull { it.status != BleFileDownloadMessage.STATUS_DOWNLOADING } }
        assertEquals(BleFileDownloadMessage.STATUS_SUCCESS, done.status)
        assertEquals(listOf(0, 1, 2, 3, 4), progress.filter { it.status == 0 }.map { it.currentPackage })
        // five 240-byte packets: the file, then the padding of the last one
        val got = staged.readBytes()
        // 5 × 240 = 1200 bytes are staged: the 1000 of the file and 200 of padding, so only the
        // first 1000 are compared with the source.
        assertEquals(1200, got.size)
        assertArrayEquals(content, got.copyOf(content.size))
        staged.delete()
    }

    @Test
    fun cancellingADownloadReportsCancelled() {
        // At 240 bytes a packet, 100,000 bytes take 417 packets, so the download is still running
        // when it is cancelled.
        card.addFile("A_20250115093000.mp3", ByteArray(100_000))
        card.startLibrary()
        card.connect()
        val progress = card.collect<BleFileDownloadMessage>(VMPenEventType.BleFileDownloadEvent)
        recorderManager.startBleDownloadFile("A_20250115093000.mp3", File.createTempFile("ble", ".part").path)
        // The first progress message shows that the transfer has begun, so the cancel hits a
        // running download.
        card.await { progress.firstOrNull() }
        recorderManager.cancelBleDownload()
        // Only negative statuses are outcomes here, and the last one must be STATUS_CANCELLED.
        assertEquals(BleFileDownloadMessage.STATUS_CANCELLED, card.await { progress.lastOrNull { it.status < 0 } }.status)
    }

    @Test
    fun deletesAFileOnTheCard() {
        val file = card.addFile("AC233F000042_20250115093000.mp3", ByteArray(10))
        card.startLibrary()
        card.connect()
        val removed = card.collect<RemoveFileMessage>(VMPenEventType.RemoveFileEvent)
        recorderManager.removeFile(file.name)
        assertTrue(card.await { removed.firstOrNull() }.success)
        // The card deletes the real file from its folder, so a success report alone would not
        // pass.
        assertFalse(file.exists())
    }

    @Test
    fun startsAndStopsARecordingOnTheCard() {
        card.startLibrary()
        card.connect()
        val states = card.collect<DeviceRecordStatusMessage>(VMPenEventType.PenRecordStateEvent)
        recorderManager.startMeet()
        // The Starting message carries the recordId that the card uses as the name of its WAV
        // file.
        val started = card.await { states.firstOrNull { it.state == LiveMeetState.Starting } }
        assertTrue(card.card.isRecording)
        // Two seconds of looper time let the card write two seconds of audio: 16,000 samples × 2
        // bytes × 2 s = 64,000 bytes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        recorderManager.stopMeet()
        card.await { states.firstOrNull { it.state == LiveMeetState.Stop } }
        assertFalse(card.card.isRecording)
        val recording = File(card.folder, "${started.recordId}.wav")
        // two seconds of 16 kHz 16-bit mono after the 44-byte header
        assertTrue(recording.length() >= 44 + 2 * 32_000)
        val lists = card.collect<BleAudioFileListMessage>(VMPenEventType.BleAudioFileListEvent)
        recorderManager.queryLocalAudioFiles() // one 5A frame
        // The finished recording is listed under its WAV name with a duration of 2 seconds.
        assertEquals(listOf(recording.name to 2), card.await { lists.firstOrNull() }.audioFiles.map { it.fileName to it.duration })
    }

    @Test
    fun bindsTheCardOverTheRecordChannel() {
        card.startLibrary()
        card.connect()
        var result: Boolean? = null
        // The 5000 is passed as it stands; the callback stores the outcome.
        recorderManager.sendDeviceBindCommand(true, 5000, object : CommandManager.CommandCallback {
            override fun onResult(success: Boolean, data: Any?, errorMsg: String?) {
                result = success
            }
        })
        // await returns as soon as result is non-null, so a false outcome fails this assertion
        // instead of timing out.
        assertTrue(card.await { result })
        assertTrue(card.card.isBound)
    }

    @Test
    fun hotspotServesTheCardFolderOverFtp() {
        card.addFile("A_20250115093000.mp3", ByteArray(321))
        card.startLibrary()
        card.connect()
        val results = card.collect<CommandResultMessage>(VMPenEventType.CommandResultEvent)
        recorderManager.wifiOnOff(true)
        // The first result with cmd 0x87 answers the switch-on; the second, taken at index 1
        // further down, answers the switch-off.
        assertTrue(card.await { results.firstOrNull { it.cmd == 0x87 } }.success)
        var ftpError: String? = null
        // Only a failure sets ftpError, so null after the reply means connectFtp reported no
        // error.
        recorderManager.connectFtp { ok, _, message -> if (!ok) ftpError = message }
        // The result with cmd 0x06 carries the FtpInfo: the host, port, account and password that
        // the plain FTP client below uses.
        val info = card.await { results.firstOrNull { it.cmd == 0x06 } }.data as FtpInfo
        assertEquals(null, ftpError)
        val ftp = FTPClient()
        ftp.connect(info.address, info.port)
        assertTrue(ftp.login(info.account, info.pwd))
        // Passive mode has the client open the data connection to the server for the listing.
        ftp.enterLocalPassiveMode()
        // The FTP root is the card's folder, holding the single 321-byte file.
        assertEquals(listOf("A_20250115093000.mp3" to 321L), ftp.listFiles("/").map { it.name to it.size })
        ftp.logout()
        ftp.disconnect()
        recorderManager.wifiOnOff(false)
        assertTrue(card.await { results.filter { it.cmd == 0x87 }.getOrNull(1) }.success)
        assertFalse(card.card.isHotspotOn)
    }

    @Test
    fun connectFtpLogsInToTheCardAndReportsSuccess() {
        card.startLibrary()
        card.connect()
        val results = card.collect<CommandResultMessage>(VMPenEventType.CommandResultEvent)
        recorderManager.wifiOnOff(true)
        card.await { results.firstOrNull { it.cmd == 0x87 } }
        var connected: Boolean? = null
        // Only success sets connected; a failure leaves it null, so await fails after its timeout.
        recorderManager.connectFtp { ok, _, _ -> if (ok) connected = true }
        assertTrue(card.await { connected })
    }

    @Test
    fun otaFlashesTheUploadedFirmwareAndTheCardComesBackWithItsVersion() {
        card.startLibrary()
        card.connect()
        val results = card.collect<CommandResultMessage>(VMPenEventType.CommandResultEvent)
        val firmware = card.collect<FirmwareMessage>(VMPenEventType.FirmwareUpgradeEvent)
        val states = card.collect<BleConnectStatusMessage>(VMPenEventType.ConnectStatusEvent)
        // The image starts with the text holding 1.2.4, the version the card must report after it
        // reboots, followed by 3000 random bytes.
        val image = File.createTempFile("94TOta", ".bin").apply { writeBytes("main VER=1.2.4;".toByteArray() + Random(3).nextBytes(3000)) }
        recorderManager.wifiOnOff(true)
        card.await { results.firstOrNull { it.cmd == 0x87 } }
        val ftp = FTPClient()
        ftp.connect(card.card.ftpHost, card.card.ftpPort)
        ftp.login("admin", "admin")
        // Binary type keeps the image byte for byte; ASCII mode may rewrite line endings.
        ftp.setFileType(FTP.BINARY_FILE_TYPE)
        ftp.enterLocalPassiveMode()
        assertTrue(image.inputStream().use { ftp.storeFile("94TOta.bin", it) })
        ftp.disconnect()
        // The 1 is passed as it stands; the upgrade command refers to the image that is already on
        // the card.
        recorderManager.sendFtpOtaUpgradeCommand(image.path, 1)
        card.await { firmware.firstOrNull { it.firmwareType == FirmwareMessage.FIRMWARE_TYPE_UPGRADE_SUCCESS } }
        // The card reboots after flashing, so the link drops before the test reconnects.
        card.await { states.firstOrNull { it.state == BleState.DisConnected } }
        card.connect() // the card is back once rebooted
        recorderManager.readFirmwareVer()
        assertEquals("1.2.4", card.await { firmware.firstOrNull { it.firmwareType == FirmwareMessage.FIRMWARE_TYPE_VERSION } }.version)
        image.delete()
    }
}
