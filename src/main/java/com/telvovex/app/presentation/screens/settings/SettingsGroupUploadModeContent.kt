/*
 * Renders the upload-mode settings section from the current settings state, passing two change
 * callbacks that are both built from the same view model.
 */
package com.telvovex.app.presentation.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * 上传模式设置组内容。
 */
internal class SettingsGroupUploadModeContent(
    private val uiState: State<SettingsUiState>,
    private val viewModel: SettingsViewModel,
) {
    /**
     * Reading uiState.value during composition makes the section recompose with the latest flags.
     */
    @Composable
    operator fun ColumnScope.invoke() = UploadModeSection(
        autoUploadEnabled = uiState.value.autoUploadEnabled,
        mobileNetworkUploadEnabled = uiState.value.mobileNetworkUploadEnabled,
        onAutoUploadChange = AutoUploadChange(viewModel),
        onMobileNetworkUploadChange = MobileNetworkUploadChange(viewModel)
    )
}
