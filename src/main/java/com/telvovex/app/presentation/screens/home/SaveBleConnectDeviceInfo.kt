package com.telvovex.app.presentation.screens.home

import com.telvovex.app.domain.model.DeviceInfo
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event
import wy.android.vm.vmailib.message.BleConnectStatusMessage

/**
 * Assumes the event is a BleConnectStatusMessage; any other event type throws ClassCastException.
 * The passed name is stored as deviceName.
 */
internal suspend fun HomeViewModel.saveBleConnectDeviceInfo(event: Event<VMPenEventType>, name: String) {
    deviceRepository.saveDeviceInfo(
        DeviceInfo(
            deviceId = (event as BleConnectStatusMessage).mac,
            deviceName = name,
            firmwareVersion = null,
            deviceSn = null,
            isConnected = true
        )
    )
}
