package com.telvovex.app.presentation.screens.settings

import kotlin.Unit
import kotlin.jvm.functions.Function2

/**
 * SettingsScreen.kt 中 Wi-Fi 确认连接回调。
 */
internal class ConfirmWifiConnectAction(
    private val viewModel: SettingsViewModel,
) : Function2<String, String, Unit> {
    /**
     * The SSID and password are passed on exactly as entered, with no validation here.
     */
    override fun invoke(ssid: String, pwd: String) {
        viewModel.confirmWifiConnect(ssid, pwd)
    }
}
