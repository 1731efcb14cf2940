package com.telvovex.app.presentation.screens.settings

import com.telvovex.app.presentation.viewmodel.OtaUpgradeState

/**
 * state must be OtaUpgradeState.WiFiReady when invoked.
 */
private class ConfirmWifiConnectAction(
    private val viewModel: SettingsViewModel,
    private val state: OtaUpgradeState
) : () -> Unit {
    override fun invoke() {
        // Any other state makes the cast throw ClassCastException.
        viewModel.confirmWifiConnect((state as OtaUpgradeState.WiFiReady).ssid, (state as OtaUpgradeState.WiFiReady).password)
    }
}
