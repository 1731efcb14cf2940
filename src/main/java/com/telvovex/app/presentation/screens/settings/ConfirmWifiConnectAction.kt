package com.telvovex.app.presentation.screens.settings

import com.telvovex.app.presentation.viewmodel.OtaUpgradeState

/**
 * SettingsScreen.kt 中 Wi-Fi 确认连接回调。
 *
 * As a () -> Unit it confirms the hotspot of [state], which must be OtaUpgradeState.WiFiReady when
 * invoked; as a (String, String) -> Unit it confirms the SSID and password it is given.
 */
internal class ConfirmWifiConnectAction(
    private val viewModel: SettingsViewModel,
    private val state: OtaUpgradeState? = null
) : () -> Unit, Function2<String, String, Unit> {
    override fun invoke() {
        // Any other state makes the cast throw ClassCastException.
        viewModel.confirmWifiConnect((state as OtaUpgradeState.WiFiReady).ssid, state.password)
    }

    /**
     * The SSID and password are passed on exactly as entered, with no validation here.
     */
    override fun invoke(ssid: String, pwd: String) {
        viewModel.confirmWifiConnect(ssid, pwd)
    }
}
