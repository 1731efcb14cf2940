/*
 * Bundles the device screen's state into one read-only value whose defaults describe an idle,
 * disconnected screen with no scan results, paired device, device info or error.
 */
package com.telvovex.app.presentation.viewmodel

import com.telvovex.app.domain.model.DeviceInfo
import com.telvovex.app.domain.model.PairedDevice
import com.telvovex.app.presentation.screens.device.DiscoveredDevice

data class DeviceUiState(
    val isScanning: Boolean = false,
    val foundDevices: List<DiscoveredDevice> = emptyList(),
    val connectedDevice: PairedDevice? = null,
    val connectionState: ConnectionState = ConnectionState.Disconnected,
    val deviceInfo: DeviceInfo? = null,
    val error: String? = null
)
