/*
 * Exercises the settings screen against a simulated card and the test backend, from the card's
 * state to firmware updates. Before each test, reflection clears the OTA manager's single instance
 * so nothing from an earlier test carries over. openSettings can seed the paired device through a
 * separately opened database, then starts the app, waits for home and the card's binding, and
 * navigates to settings. It returns the view model held by that back-stack entry, which tests read
 * for state the screen doesn't show. The OTA tests put firmware images on the backend and answer
 * the app's Wi-Fi request by hand.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import android.bluetooth.BluetoothManager
import android.net.ConnectivityManager
import com.telvovex.app.data.ota.OtaUpgradeFlow
import com.telvovex.app.data.ota.OtaUpgradeManager
import com.telvovex.app.data.repository.DeviceRepository
import com.telvovex.app.di.DatabaseModule
import com.telvovex.app.domain.model.PairedDevice
import com.telvovex.app.presentation.navigation.Screen
import com.telvovex.app.testing.AppStartRule
import com.telvovex.app.testing.HostedTelvoVexApplication
import com.telvovex.app.testing.SimulatedCardRule
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.message.ElectricMessage
import wy.android.vm.vmailib.message.SwitchStatusMessage
import wy.android.vm.vmailib.service.recorderManager

/** The settings screen from the app's start, signed in, with the simulated card connected. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedTelvoVexApplication::class)
class SettingsScreenTest {
    @get:Rule
    val app = AppStartRule()

    /** OtaUpgradeManager is one per process; each test's app gets its own, as each run would. */
    @Before
    fun freshOtaManager() = OtaUpgradeManager::class.java.getDeclaredField("INSTANCE").run {
        // The field is private and static: access is opened, the null receiver addresses the class
        // field, and the second null clears it, so the next use builds a fresh manager.
        isAccessible = true
        set(null, null)
    }

    /**
     * Starts the app and opens settings; with [connect], the card is remembered from an earlier
     * connection (stored before the app opens its database), so home reconnects it, binds it to
     * the account and reads its state first.
     */
    private fun openSettings(connect: Boolean = true): SettingsViewModel {
        // Robolectric's Bluetooth adapter is set to enabled so the app can reach the card; the !!
        // fails the test at once if the manager is missing.
        shadowOf(app.app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        if (connect) withDevices { it.savePairedDevice(PairedDevice(app.card.card.name, SimulatedCardRule.MAC, null, 0)) }
        app.start()
        app.await { app.currentRoute()?.takeIf { it == Screen.Home.route } }
        // Both the card's own bound flag and the screen's connected label must hold before
        // settings opens.
        if (connect) app.await { (app.card.card.isBound && app.shown("已连接")).takeIf { it } }
        return showSettings()
    }

    /** Opens settings from home; its view model. */
    private fun showSettings(): SettingsViewModel {
        app.navigate(Screen.Settings.route)
        // The view model comes from the settings back-stack entry, the owner the screen uses, so
        // the test reads the screen's instance; getBackStackEntry throws if settings isn't on the
        // stack.
        return ViewModelProvider(app.navController()!!.getBackStackEntry(Screen.Settings.route))[SettingsViewModel::class.java]
    }

    /** The app's DeviceRepository over its database file, opened for [block] only. */
    private fun <T> withDevices(block: suspend (DeviceRepository) -> T): T {
        // A second handle on the app's database file; the finally closes it even when block
        // throws.
        val database = DatabaseModule.provideDatabase(app.app)
        try {
            return runBlocking {
                block(DeviceRepository(DatabaseModule.providePairedDeviceDao(database), DatabaseModule.provideDeviceInfoDao(database), app.client))
            }
        } finally {
            database.close()
        }
    }

    /** Waits until settings shows the card's serial number and main firmware [version]; home reads the serial number after each connection. */
    private fun awaitCard(version: String) {
        app.awaitText(SimulatedCardRule.SERIAL)
        // The firmware line holds more than "DSP" and the version, so a substring match is used.
        app.awaitText("DSP $version", substring = true)
    }

    /** Taps the (awaited) text as the user would, scrolling the screen to it unless it is in a dialog. */
    private fun tap(text: String, scroll: Boolean = true) {
        app.awaitText(text)
        // performScrollTo needs a scrollable ancestor, which a dialog's button lacks, so dialog
        // taps pass scroll = false.
        app.compose.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
    }

    @Test
    fun showsTheCardsBatteryFirmwareAndFreeStorage() {
        app.card.card.setBattery(67)
        // With a 4000-byte capacity and a 1000-byte file, 3000 bytes are free: 75%, the figure
        // awaited below.
        app.card.card.setCapacityBytes(4000)
        app.card.addFile("notes.txt", ByteArray(1000))
        openSettings()

        app.awaitText("67%")
        awaitCard("1.2.3")
        app.awaitText("剩余 75%")
        app.compose.onNodeWithText("设备已连接").assertExists()
    }

    @Test
    fun dischargeSwitchIsRefusedWithoutTheCardAndKeepsTheUsersChoice() {
        openSettings(connect = false)
        // The first toggle on the screen is the discharge switch; with no card connected the tap
        // is refused with a message.
        app.compose.onAllNodes(isToggleable())[0].performClick()
        app.awaitText("设备未连接，请重新连接后重试")

        // Back to home, to connect the card by searching instead of from a stored pairing.
        app.activity.onBackPressedDispatcher.onBackPressed()
        tap("搜索设备", scroll = false)
        tap(app.card.card.name, scroll = false)
        app.await { app.card.card.isBound.takeIf { it } }
        val settings = showSettings()
        // Back in the app once the session is read: the backend enables charging for this card, so discharge is switched on.
        app.await { settings.uiState.value.isBackendLoggedIn.takeIf { it } }
        app.controller.pause().resume()
        val discharge = app.compose.onAllNodes(isToggleable())[0]
        app.await { app.card.card.isDischarging.takeIf { it } }
        // assertIsOn throws until the switch is on; runCatching turns that into null so the wait
        // retries.
        app.await { runCatching { discharge.assertIsOn() }.getOrNull() }

        // Turning discharge off by hand must stop the card discharging and store that choice under
        // the user's ID joined to the card's serial number by a colon.
        discharge.performClick()
        app.await { (!app.card.card.isDischarging).takeIf { it } }
        app.await { runCatching { discharge.assertIsOff() }.getOrNull() }
        val key = "${runBlocking { app.client.currentSession()!!.userId }}:${SimulatedCardRule.SERIAL}"
        app.await { runBlocking { app.preferences.dischargeDisabledByUser(key).first() }.takeIf { it } }
        // After another pause and resume, with the card's queued work run, discharge must stay
        // off: the user's stored choice holds.
        app.controller.pause().resume()
        app.card.idle()
        assertFalse(app.card.card.isDischarging)
    }

    @Test
    fun noiseReductionAndGainLevelsReachTheCard() {
        openSettings()
        val sliders = app.compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // The first slider carries noise reduction and the second gain; SetProgress calls the
        // action's lambda with the target value.
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }

        val status = app.card.collect<SwitchStatusMessage>(VMPenEventType.DeviceSwitchStatusEvent)
        // Each pass asks the card again for its switch status, since the new levels may land after
        // an earlier query; the wait ends on a report with both.
        app.await {
            recorderManager.queryDeviceSwitchStatus()
            status.lastOrNull()?.takeIf { it.noiseReductionLevel == 3 && it.gainLevel == 12 }
        }
    }

    @Test
    fun choosingTheAsrModelStoresIt() {
        openSettings()
        tap("火山豆包语音转写2.0")
        app.compose.onNodeWithText("选择转写模型").assertExists()
        tap("腾讯云中英大模型2.0", scroll = false)

        app.compose.onNodeWithText("选择转写模型").assertDoesNotExist()
        // The stored value is the model's identifier, not the label tapped.
        app.await { runBlocking { app.transcriptionRepository.getAsrModel() }.takeIf { it == "tencent_asr_zh_en_2_0" } }
        // Shown when settings opens again (a load begun before the choice may still show the old one here).
        app.activity.onBackPressedDispatcher.onBackPressed()
        showSettings()
        app.awaitText("腾讯云中英大模型2.0")
    }

    @Test
    fun hotwordSettingsOpenHotwordManagement() {
        openSettings()
        tap("热词设置")
        assertEquals(Screen.HotwordManage.route, app.currentRoute())
    }

    @Test
    fun autoUploadAndMobileDataSwitchesAreStored() {
        openSettings()
        val switches = app.compose.onAllNodes(isToggleable())
        // Index 0 is discharge, so 1 and 2 are auto upload and mobile-data upload; both are turned
        // on here.
        switches[1].performScrollTo().performClick()
        switches[2].performScrollTo().performClick()

        app.await { runBlocking { app.preferences.autoUploadEnabled.first() }.takeIf { it } }
        app.await { runBlocking { app.preferences.mobileNetworkUploadEnabled.first() }.takeIf { it } }
        app.compose.onNodeWithText("录音下载后自动准备转写").assertExists()
        // Turning auto upload off again must be stored as false.
        switches[1].performClick()
        app.await { (!runBlocking { app.preferences.autoUploadEnabled.first() }).takeIf { it } }
    }

    @Test
    fun unbindIsRefusedWhileTheCardHoldsUnsyncedRecordingsThenDone() {
        // A recording file still on the card counts as unsynced and blocks unbinding.
        val recording = app.card.addFile("AC233F000042_20250101120000.wav", ByteArray(2000))
        openSettings()
        tap("解除绑定")
        app.awaitText("设备中有未同步录音，请先同步后再解绑")
        app.compose.onNodeWithText("确认解绑").assertDoesNotExist()
        // Moving the main clock 5 seconds lets the snackbar time out before the next attempt.
        app.compose.mainClock.advanceTimeBy(5_000) // the snackbar goes
        app.compose.onNodeWithText("设备中有未同步录音，请先同步后再解绑").assertDoesNotExist()

        // With the file gone nothing is unsynced, so the confirmation dialog opens.
        recording.delete()
        tap("解除绑定")
        app.awaitText("确认解绑")
        tap("解绑", scroll = false)

        app.await { app.currentRoute()?.takeIf { it == Screen.Home.route } }
        // Unbinding clears the card's binding, the backend's device list and the locally stored
        // pairing.
        assertFalse(app.card.card.isBound)
        assertEquals(emptyList<Any>(), runBlocking { app.client.getMyDevices() })
        assertNull(withDevices { it.getPairedDeviceSync() })
    }

    @Test
    fun logOutShowsTheSignIn() {
        openSettings(connect = false)
        tap("退出登录")

        app.awaitText("邮箱登录")
        // Showing sign-in is not enough: the backend must also have received the logout request.
        assertTrue("POST v1/auth/logout" in app.backend.server.requestLog())
    }

    /** A main (94T) firmware image tagged with its version, as the card reads it when flashing. */
    private fun offerFirmware(version: String) =
        app.backend.server.addFirmware("94T", version, "94TOta.bin", "main VER=$version;".toByteArray() + Random(3).nextBytes(3000))

    /** Settings with the card connected, its firmware checked, and the offered update opened. */
    private fun openOfferedUpdate() {
        openSettings()
        awaitCard("1.2.3")
        tap("检查固件更新")
        // The update screen opens only when the backend offers a version newer than the card's
        // 1.2.3.
        app.await { app.currentRoute()?.takeIf { it == Screen.OtaUpdate.route } }
        app.awaitText("发现新版本")
    }

    /** Android joins the card's hotspot once the user accepts its prompt: the app's network request is answered. */
    private fun joinHotspot() {
        val connectivity = shadowOf(app.app.getSystemService(ConnectivityManager::class.java))
        // Waits for the app to register its network request, then answers it as Android would once
        // the hotspot is joined.
        val request = app.await { connectivity.networkCallbacks.firstOrNull() }
        request.onAvailable(ShadowNetwork.newInstance(7))
    }

    @Test
    fun firmwareCheckFindsNothingNewThenTheOfferedUpdate() {
        openSettings()
        awaitCard("1.2.3")
        tap("检查固件更新")
        // With nothing newer offered the check stays on settings; 5 seconds on the main clock let
        // the message go before the next check.
        app.awaitText("已是最新版本")
        app.compose.mainClock.advanceTimeBy(5_000)

        offerFirmware("1.2.4")
        tap("检查固件更新")
        app.await { app.currentRoute()?.takeIf { it == Screen.OtaUpdate.route } }
        app.awaitText("94T MCU: 1.2.4")
    }

    @Test
    fun otaUpgradeFlashesTheCardWhichComesBackWithTheNewFirmwareAndItsSavedHotspotCanBeReset() {
        // A system property sets the flow's reboot wait to 1000 ms and the finally clears it so
        // other tests don't inherit it. The card reboots in 500 ms, less than that wait.
        System.setProperty(OtaUpgradeFlow.REBOOT_DELAY_PROPERTY, "1000")
        try {
            app.card.card.setRebootMillis(500)
            offerFirmware("1.2.4")
            openOfferedUpdate()
            tap("立即升级")
            app.awaitText("连接设备 WiFi 热点")
            tap("确定", scroll = false)
            joinHotspot()

            app.awaitText("升级成功")
            // The card holds the version without dots, while the backend and screen show it
            // dotted.
            assertEquals("124", app.card.card.firmwareVersion)
            assertTrue(app.card.card.isConnected)
            // The backend's record of the bound device carries the new version.
            assertEquals("1.2.4", runBlocking { app.client.getMyDevices() }.single().firmwareVersion)
            tap("完成")
            app.await { app.currentRoute()?.takeIf { it == Screen.Settings.route } }
            awaitCard("1.2.4")

            // The next update starts from the hotspot saved by this one; resetting forgets it.
            offerFirmware("1.2.5")
            tap("检查固件更新")
            tap("立即升级")
            // Now a saved hotspot is offered; choosing another device forgets it, so after going
            // back the next attempt asks to join the hotspot again.
            app.awaitText("使用保存的 WiFi 信息")
            tap("使用其他设备", scroll = false)
            app.compose.onNodeWithContentDescription("返回").performClick()
            tap("检查固件更新")
            tap("立即升级")
            app.awaitText("连接设备 WiFi 热点")
        } finally {
            System.clearProperty(OtaUpgradeFlow.REBOOT_DELAY_PROPERTY)
        }
    }

    @Test
    fun aBatteryReportQueuedWhenTheHotspotIsJoinedStillShows() {
        offerFirmware("1.2.4")
        openOfferedUpdate()
        val settings = ViewModelProvider(app.navController()!!.getBackStackEntry(Screen.Settings.route))[SettingsViewModel::class.java]
        tap("立即升级")
        tap("确定", scroll = false)
        val request = app.await { shadowOf(app.app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.firstOrNull() }

        // The card's battery report is dispatched after the network request is made but before it
        // is answered, while the app is moving to the hotspot.
        recorderManager.dispatchEvent(ElectricMessage(this, VMPenEventType.PenElectricEvent, 42))
        request.onAvailable(ShadowNetwork.newInstance(7))
        // Runs the card's queued work so the report is delivered before the check.
        app.card.idle()

        assertEquals(42, settings.uiState.value.deviceInfo?.batteryLevel)
    }

    @Test
    fun otaUpgradeIsRefusedBelow15PercentBattery() {
        // 14% is one point below the 15% floor.
        app.card.card.setBattery(14)
        offerFirmware("1.2.4")
        openOfferedUpdate()
        tap("立即升级")
        app.awaitText("设备电量低于15%，请先充电后再升级")
        // Refused before flashing: the firmware stays 123 and the hotspot is never turned on.
        assertEquals("123", app.card.card.firmwareVersion)
        assertFalse(app.card.card.isHotspotOn)
    }

    @Test
    fun otaUpgradeCanBeCancelledAndCheckedAgain() {
        offerFirmware("1.2.4")
        openOfferedUpdate()
        tap("立即升级")
        tap("确定", scroll = false)
        // The hotspot's SSID is the card's name.
        app.awaitText("SSID: ${app.card.card.name}")
        app.compose.onNodeWithContentDescription("更新中").performClick()

        tap("取消")
        app.awaitText("检查固件更新")
        // After cancelling, settings shows the check again and still shows it once the card's
        // queued work has run; a new check opens the update screen again.
        app.card.idle()
        app.compose.onNodeWithText("检查固件更新").assertExists()
        tap("检查固件更新")
        app.await { app.currentRoute()?.takeIf { it == Screen.OtaUpdate.route } }
    }
}
