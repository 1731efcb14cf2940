/*
 * Immutable snapshot of the device management screen; its defaults describe an empty, idle,
 * error-free list.
 */
package com.telvovex.app.presentation.screens.device

import com.telvovex.app.domain.model.DeviceInfo

data class DeviceManageUiState(
    val devices: List<DeviceInfo> = emptyList(),
    val selectedDevice: DeviceInfo? = null,
    val isLoading: Boolean = false,
    val unbindSuccess: Boolean = false,
    val error: String? = null
)
