/*
 * Renders the device status summary in the settings group card from the current settings state,
 * and wires the discharge switch to the view model.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * SettingsScreen.kt 中 SettingsGroupCard 设备状态内容。
 */
internal class DeviceStatusColumnContent(
    private val uiState: State<SettingsUiState>,
    private val viewModel: SettingsViewModel,
) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
    ) {
        // uiState.value is read during composition, so a new state value recomposes this summary.
        DeviceStatusSummaryContent(
            status = uiState.value,
            onDischargeToggle = DischargeToggleAction(viewModel),
        )
    }
}
