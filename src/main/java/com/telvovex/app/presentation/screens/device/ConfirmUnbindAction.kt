/*
 * Callable that hides the unbind dialog, then asks the view model to unbind the given serial
 * number.
 */
package com.telvovex.app.presentation.screens.device

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Closes the confirmation dialog and unbinds the device.
internal class ConfirmUnbindAction(
    private val viewModel: DeviceManageViewModel,
    private val deviceSn: String,
    private val showUnbindConfirm: MutableState<Boolean>,
    private val uiState: State<DeviceManageUiState>,
) : Function0<Unit> {
    override fun invoke() {
        showUnbindConfirm.value = false
        // cpuId is read at call time and is null when no device is selected.
        viewModel.unbindDevice(deviceSn, uiState.value.selectedDevice?.cpuId)
    }
}
