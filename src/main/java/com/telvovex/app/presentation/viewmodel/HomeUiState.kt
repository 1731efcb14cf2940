/*
 * Immutable snapshot of the home screen: recordings, new-recording count, connection and device
 * details, loading flag and optional error.
 */
package com.telvovex.app.presentation.viewmodel

import com.telvovex.app.domain.model.DeviceInfo
import com.telvovex.app.domain.model.PairedDevice
import com.telvovex.app.domain.model.RecordingFile

/**
 * Defaults describe an idle, disconnected screen with nothing loaded.
 */
data class HomeUiState(
    val isLoading: Boolean = false,
    val recordings: List<RecordingFile> = emptyList(),
    val newRecordingsCount: Int = 0,
    val connectionState: ConnectionState = ConnectionState.Disconnected,
    val pairedDevice: PairedDevice? = null,
    val deviceInfo: DeviceInfo? = null,
    val error: String? = null
)
