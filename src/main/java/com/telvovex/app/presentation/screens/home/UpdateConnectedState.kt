/*
 * Moves the UI into the connected state for a BLE connect event, named after the stored paired
 * device or a fixed fallback label. It then starts the device handshake with the event's MAC
 * address.
 */
package com.telvovex.app.presentation.screens.home

import com.telvovex.app.domain.model.DeviceInfo
import com.telvovex.app.presentation.viewmodel.ConnectionState
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event
import wy.android.vm.vmailib.message.BleConnectStatusMessage
import wy.android.vm.vmailib.service.recorderManager

internal suspend fun HomeViewModel.updateConnectedState(event: Event<VMPenEventType>) {
    val deviceName = deviceRepository.getPairedDeviceSync()?.deviceName ?: "设备"
    recorderManager.currentDeviceName = deviceName
    // The cast here throws for any other event type and lets the later event.mac compile. All
    // three progress flags are cleared, and firmware version and serial stay null.
    _uiState.value = _uiState.value.copy(
        connectionState = ConnectionState.Connected(deviceName),
        deviceInfo = DeviceInfo(
            deviceId = (event as BleConnectStatusMessage).mac,
            deviceName = deviceName,
            firmwareVersion = null,
            deviceSn = null,
            isConnected = true
        ),
        isScanning = false,
        isConnecting = false,
        isReconnecting = false
    )
    // The handshake starts only after the UI state holds the new deviceInfo.
    startDeviceHandshake(event.mac)
}
