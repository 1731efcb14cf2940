/*
 * Saves the device info handed in at construction to the view model's device repository when run
 * is called.
 */
package com.telvovex.app.presentation.screens.settings

import com.telvovex.app.domain.model.DeviceInfo

class StorageSpaceSaveTask(
    private val viewModel: SettingsViewModel,
    private val updatedInfo: DeviceInfo
) {
    suspend fun run() {
        viewModel.deviceRepository.saveDeviceInfo(updatedInfo)
    }
}
