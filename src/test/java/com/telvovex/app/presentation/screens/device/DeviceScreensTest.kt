/*
 * Drives the device screens through the whole app under Robolectric, from a signed-in launch by
 * AppStartRule to my devices via home's settings. openMyDevices seeds the fake backend before home
 * loads, so the bound serials are listed by the time the list appears. The tests then check the
 * Compose tree, the navigation controller's routes and the backend client. The serial constants
 * keep the bound cards apart from one card seeded with no owner.
 */
package com.telvovex.app.presentation.screens.device

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telvovex.app.presentation.navigation.Screen
import com.telvovex.app.testing.AppStartRule
import com.telvovex.app.testing.AppStartRule.Account
import com.telvovex.app.testing.HostedTelvoVexApplication
import com.telvovex.app.testing.awaitHome
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import wy.android.vm.vmailib.service.recorderManager

/** Devices: radar search and connect, my devices, device detail, unbind — from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedTelvoVexApplication::class)
class DeviceScreensTest {
    /**
     * One rule instance per test holds the app, the fake backend, the simulated card and the
     * Compose test handle used below.
     */
    @get:Rule
    val app = AppStartRule()

    /** Signs in, binds [bound] to the account (and one card to nobody), then opens my devices from home's settings. */
    private fun openMyDevices(vararg bound: String) {
        app.start(Account.SIGNED_IN)
        // The session is read after start so the seeded devices belong to the signed-in user; the
        // !! fails the test if sign-in left no session.
        val userId = runBlocking { app.client.currentSession()!!.userId }
        bound.forEach { app.backend.server.seedDevice(it, userId) }
        // A card bound to nobody is always seeded, so the list test can check that unowned cards
        // stay out of my devices.
        app.backend.server.seedDevice(OTHER_SN, null)
        app.awaitHome()
        app.compose.onNodeWithContentDescription("设置").performClick()
        app.tap("我的设备")
        // Waiting for each bound serial makes sure the list has loaded before the test acts; with
        // no serials this returns as soon as the screen is tapped.
        bound.forEach { app.awaitText(it) }
    }

    @Test
    fun searchShowsTheCardOnTheRadarAndTappingItConnectsThroughTheConnectingScreen() {
        openMyDevices()
        // The listener is added before the search is opened. Navigation reports the current
        // destination to a new listener at once, which is why the expected routes begin with the
        // device list.
        val routes = mutableListOf<String?>()
        app.navController()!!.addOnDestinationChangedListener { _, destination, _ -> routes += destination.route }
        app.compose.onNodeWithContentDescription("搜索设备").performClick()

        app.compose.onNodeWithText("开始扫描").performClick()
        // The radar shows the simulated card's advertised name, so the test finds it by that name
        // rather than a fixed string.
        val name = app.card.card.name
        app.awaitText(name)
        app.compose.onNodeWithText("已发现 1 台设备").assertExists()
        app.compose.onNodeWithText(name).performClick()

        // Connecting finishes asynchronously: this wait holds until the BLE library reports a
        // link, and the next until navigation is back home.
        app.await { recorderManager.isBleConnected().takeIf { it } }
        assertEquals(Screen.Home.route, app.await { app.currentRoute()?.takeIf { it == Screen.Home.route } })
        assertEquals(
            listOf(Screen.DeviceList.route, Screen.DeviceSearch.route, Screen.DeviceConnecting.route, Screen.Home.route),
            routes,
        )
    }

    @Test
    fun myDevicesListsTheCardsBoundToTheAccount() {
        openMyDevices(SN_1, SN_2)

        app.compose.onNodeWithText("我的设备").assertExists()
        app.compose.onNodeWithText(SN_1).assertExists()
        app.compose.onNodeWithText(SN_2).assertExists()
        app.compose.onNodeWithText(OTHER_SN).assertDoesNotExist()
    }

    @Test
    fun deviceDetailShowsTheCardAndThatChargingIsNotEnabled() {
        // Charging is switched off on the backend before the app loads, so the detail screen
        // fetches the disabled state.
        app.backend.server.setDeviceChargeEnabled(SN_1, false)
        openMyDevices(SN_1)

        app.compose.onNodeWithText(SN_1).performClick()
        app.awaitText("未开通")
        app.compose.onNodeWithText("设备详情").assertExists()
        app.compose.onNodeWithText(SN_1).assertExists()
        app.compose.onNodeWithText("充电功能").performClick()
        app.awaitText("该设备未开通充电功能")
    }

    @Test
    fun unbindAsksFirstCancelKeepsTheCardAndConfirmRemovesItFromTheList() {
        openMyDevices(SN_1, SN_2)

        // First pass: open the unbind dialog, cancel, go back and check the card is still listed.
        app.compose.onNodeWithText(SN_1).performClick()
        app.awaitText("解绑设备")
        app.compose.onNodeWithText("解绑设备").performClick()
        app.compose.onNodeWithText("解绑后需要重新配对才能使用该设备，是否继续？").assertExists()
        app.compose.onNodeWithText("取消").performClick()
        app.compose.onNodeWithText("确认解绑").assertDoesNotExist()
        app.compose.onNodeWithContentDescription("返回").performClick()
        app.awaitText(SN_1)

        app.compose.onNodeWithText(SN_1).performClick()
        app.awaitText("解绑设备")
        app.compose.onNodeWithText("解绑设备").performClick()
        app.compose.onNodeWithText("解绑").performClick()

        // After confirming, the app must first return to the device list before the list contents
        // can be checked.
        app.await { app.currentRoute()?.takeIf { it == Screen.DeviceList.route } }
        // The list reloads off the main thread after the unbind.
        app.await { app.compose.onAllNodesWithText(SN_1).fetchSemanticsNodes().isEmpty().takeIf { it } }
        app.compose.onNodeWithText(SN_2).assertExists()
        // Checks the backend as well as the screen, so the unbind is known to have reached the
        // server.
        assertEquals(listOf(SN_2), runBlocking { app.client.getMyDevices() }.map { it.deviceSn })
    }

    private companion object {
        const val SN_1 = "TVXC250100000101"
        const val SN_2 = "TVXC250100000102"
        const val OTHER_SN = "TVXC250100000199"
    }
}
