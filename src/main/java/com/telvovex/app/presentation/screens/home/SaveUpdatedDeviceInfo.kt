/*
 * Suspending extension that hands the updated device info to deviceRepository.saveDeviceInfo.
 */
package com.telvovex.app.presentation.screens.home

import com.telvovex.app.domain.model.DeviceInfo

/**
 * 保存更新后的设备信息
 */
suspend fun HomeViewModel.saveUpdatedDeviceInfo(updatedInfo: DeviceInfo) {
    deviceRepository.saveDeviceInfo(updatedInfo)
}
