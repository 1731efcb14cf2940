/*
 * Mirrors device info emissions into the settings UI state, resetting the charge session whenever
 * the device serial differs from the shown one.
 */
package com.telvovex.app.presentation.screens.settings

import com.telvovex.app.domain.model.DeviceInfo

import kotlinx.coroutines.flow.FlowCollector

class DeviceInfoCollector(private val viewModel: SettingsViewModel) : FlowCollector<DeviceInfo?> {
    override suspend fun emit(info: DeviceInfo?) {
        val oldInfo = viewModel._uiState.value.deviceInfo
        // A different device invalidates the current charge session
        if (oldInfo?.deviceSn != info?.deviceSn) {
            viewModel.resetChargeSession()
        }
        // The connection flag comes from the OTA manager at emission time, not from the emitted
        // info.
        viewModel._uiState.value = viewModel._uiState.value.copy(
            deviceInfo = info,
            isConnected = viewModel.otaManager.isBleConnected
        )
    }
}
