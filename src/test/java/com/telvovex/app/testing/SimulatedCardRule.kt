package com.telvovex.app.testing

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.telvovex.stubs.ble.BleAir
import com.telvovex.stubs.card.RecorderCard
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import wy.android.vm.vmailib.bean.BleState
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event
import wy.android.vm.vmailib.message.BleConnectStatusMessage
import wy.android.vm.vmailib.message.ScanMessage
import wy.android.vm.vmailib.service.AIMeetService
import wy.android.vm.vmailib.service.recorderManager

/**
 * One simulated recorder card on air for a Robolectric test, with a fresh folder, and the device
 * library started on it the way the app starts it. After the test the library is released, the
 * card switched off and its folder removed.
 */
class SimulatedCardRule : ExternalResource() {
    /** The card's folder: its audio files (and FTP root). */
    lateinit var folder: File
        private set

    /** The card; set its battery, serial number, capacity… before the library asks. */
    lateinit var card: RecorderCard
        private set

    private var service: ServiceController<AIMeetService>? = null

    override fun before() {
        folder = Files.createTempDirectory("card").toFile()
        card = RecorderCard(folder, SERIAL, MAC, 80)
        card.setFtpAddress("127.0.0.1", 0)
        BleAir.reset()
        BleAir.add(card)
    }

    override fun after() {
        recorderManager.release()
        service?.destroy()
        card.powerOff()
        BleAir.reset()
        idle()
        folder.deleteRecursively()
    }

    /**
     * Hosts AIMeetService so that binding it reaches the real service (Android creates a bound
     * service itself; Robolectric must be handed it) and grants the Bluetooth permissions. Call it
     * before the library is started, e.g. before an Application's onCreate runs recorderManager.init.
     */
    fun hostLibraryService(app: Application = RuntimeEnvironment.getApplication()) {
        grantBluetooth(app)
        service = bindLibraryService(app)
    }

    /** Starts the library as the app does (recorderManager.init binds AIMeetService). */
    fun startLibrary(app: Application = RuntimeEnvironment.getApplication()) {
        hostLibraryService(app)
        recorderManager.init(app)
        await { recorderManager.isServiceConnect.takeIf { it } }
    }

    /** Scans, connects to the card and waits until the library reports ConnectSuccess. */
    fun connect() {
        val scans = collect<ScanMessage>(VMPenEventType.ScanBleEvent)
        val states = collect<BleConnectStatusMessage>(VMPenEventType.ConnectStatusEvent)
        recorderManager.scanBle()
        val device = await { scans.firstOrNull { it.mDevice?.name == card.name }?.mDevice }
        recorderManager.stopScan()
        recorderManager.connectDevice(device.address)
        await { states.lastOrNull()?.takeIf { it.state == BleState.ConnectSuccess } }
    }

    /** Every message of [type] the library dispatches from now on. */
    inline fun <reified M : Event<VMPenEventType>> collect(type: VMPenEventType): List<M> {
        val seen = mutableListOf<M>()
        recorderManager.addEventListener(type) { if (it is M) seen += it }
        return seen
    }

    /** A file in the card's folder. */
    fun addFile(name: String, content: ByteArray): File = File(folder, name).apply { writeBytes(content) }

    /**
     * Runs the main looper (radio, card, library) in 10 ms steps until [probe] gives a value;
     * fails after [timeoutMs] of looper time and as much real time (a loaded machine's background work is slow).
     */
    fun <T : Any> await(timeoutMs: Long = 20_000, probe: () -> T?): T {
        val looper = shadowOf(Looper.getMainLooper())
        var waited = 0L
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            looper.idle()
            probe()?.let { return it }
            check(waited < timeoutMs || System.currentTimeMillis() < deadline) { "card: nothing after $timeoutMs ms" }
            if (looper.isIdle) Thread.sleep(1) // background work (IO, FTP) gets a turn
            looper.idleFor(Duration.ofMillis(10))
            waited += 10
        }
    }

    /** Runs what is due on the main looper. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        const val SERIAL = "TVXC250100000042"
        const val MAC = "AC:23:3F:00:00:42"

        /** The Bluetooth permissions the library needs, granted as the user would. */
        fun grantBluetooth(app: Application) = shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION
        )

        /** Creates AIMeetService and hands its binder to Robolectric for binds of it; destroy it after. */
        fun bindLibraryService(app: Application): ServiceController<AIMeetService> {
            val controller = Robolectric.buildService(AIMeetService::class.java).create()
            val intent = Intent(app, AIMeetService::class.java)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, ComponentName(app, AIMeetService::class.java), controller.get().onBind(intent)
            )
            return controller
        }
    }
}
