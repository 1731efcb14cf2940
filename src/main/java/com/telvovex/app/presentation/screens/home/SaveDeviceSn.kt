/*
 * Stores the serial number from a DeviceSNMessage event and passes null as the other identity
 * value.
 */
package com.telvovex.app.presentation.screens.home

import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.Event
import wy.android.vm.vmailib.message.DeviceSNMessage

internal suspend fun HomeViewModel.saveDeviceSn(event: Event<VMPenEventType>) {
    deviceRepository.updateDeviceIdentity(null, (event as DeviceSNMessage).sn)
}
