/*
 * Passes a battery level straight to the device repository with no range check.
 */
package com.telvovex.app.presentation.screens.home

internal suspend fun HomeViewModel.saveBatteryLevel(batteryLevel: Int) {
    deviceRepository.updateBatteryLevel(batteryLevel)
}
