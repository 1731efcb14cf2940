package com.telvovex.app.testing

import android.bluetooth.BluetoothManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telvovex.app.presentation.navigation.Screen
import org.robolectric.Shadows.shadowOf

/** Turns the phone's Bluetooth on, starts the app signed in and waits for home. */
fun AppStartRule.startAtHome() {
    shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
    start(AppStartRule.Account.SIGNED_IN)
    awaitHome()
}

/** The session is read in the background: home shows once it has been. */
fun AppStartRule.awaitHome() = await { currentRoute()?.takeIf { it == Screen.Home.route && shown("全部") } }

/** Searches from home's connect entry, taps the card on the radar and waits until it is bound and set up. */
fun AppStartRule.connectCard() {
    compose.onNodeWithText("搜索设备").performClick()
    await { card.card.name.takeIf { shown(it) } }
    compose.onNodeWithText(card.card.name).performClick()
    awaitCardReady()
}

/** Waits until the card is bound and home shows its battery. */
fun AppStartRule.awaitCardReady() = await { (card.card.isBound && shown("电量 ${card.card.battery}%")).takeIf { it } }
