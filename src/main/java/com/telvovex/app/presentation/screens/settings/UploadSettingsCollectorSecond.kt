/*
 * Copies each emitted boolean into the settings UI state's autoTranscribeOnDeviceImport field
 * only, leaving uploadToBackend and other fields as they were.
 */
package com.telvovex.app.presentation.screens.settings

import kotlinx.coroutines.flow.FlowCollector

class UploadSettingsCollectorSecond(private val viewModel: SettingsViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(enabled: Boolean) {
        viewModel._uiState.value = viewModel._uiState.value.copy(
            autoTranscribeOnDeviceImport = enabled
        )
    }
}
