/*
 * Places the recorder noise-reduction and gain selectors in a column. Each selector reads its
 * current level from the shared UI state and sends changes to the view model.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Both levels fall back to 0 when deviceInfo is null, and both selectors get enabled =
 * isConnected, so their state follows the connection flag.
 */
@Composable
fun ColumnScope.DeviceSettingsItems(
    uiState: State<SettingsUiState>,
    viewModel: SettingsViewModel
) {
    // 录音卡设置
    // 降噪等级设置
    NoiseReductionSelector(
        currentLevel = uiState.value.deviceInfo?.noiseReductionLevel ?: 0,
        onLevelChange = { viewModel.setNoiseReductionLevel(it) },
        enabled = uiState.value.isConnected
    )

    // 收音增益设置
    GainLevelSelector(
        currentLevel = uiState.value.deviceInfo?.gainLevel ?: 0,
        onLevelChange = { viewModel.setGainLevel(it) },
        enabled = uiState.value.isConnected
    )
}
