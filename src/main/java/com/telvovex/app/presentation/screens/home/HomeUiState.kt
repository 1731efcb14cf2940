/*
 * Holds the whole home screen state as one data class of read-only values. Every field has a
 * default, so a plain HomeUiState() is the starting state: no device, no recordings, disconnected,
 * and sync Idle. A change is a new instance made with copy, so each field changes alone.
 */
package com.telvovex.app.presentation.screens.home

import com.telvovex.app.domain.model.DeviceInfo
import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.presentation.viewmodel.ConnectionState

/**
 * Nullable fields use null for "nothing set": deviceInfo, error, and chargeEnabled. For
 * chargeEnabled, null is a third case beside true and false. The later Boolean flags start false
 * and retryCount starts at zero, so a fresh state is neither connecting nor busy.
 */
data class HomeUiState(
    val deviceInfo: DeviceInfo? = null,
    val recordingFiles: List<RecordingFile> = emptyList(),
    val searchQuery: String = "",
    val newRecordingsCount: Int = 0,
    val isDownloading: Boolean = false,
    val connectionState: ConnectionState = ConnectionState.Disconnected,
    val selectedTab: RecordingTab = RecordingTab.ALL,
    val isRecording: Boolean = false,
    val isRecordAvailable: Boolean = false,
    val recordingDuration: Int = 0,
    val scannedDevices: List<ScannedDevice> = emptyList(),
    val isScanning: Boolean = false,
    val hasNewFile: Boolean = false,
    val error: String? = null,
    val chargeEnabled: Boolean? = null,
    val autoConnecting: Boolean = false,
    val shouldScrollToTop: Boolean = false,
    val bleSyncState: BleSyncState = BleSyncState.Idle,
    val userName: String = "",
    val userAvatarUrl: String = "",
    val isLoggedIn: Boolean = false,
    // Connection and sync flags the view model keeps alongside the fields above.
    val isConnectionLoading: Boolean = false,
    val isConnecting: Boolean = false,
    val isReconnecting: Boolean = false,
    val isWaiting: Boolean = false,
    val isBusy: Boolean = false,
    val retryCount: Int = 0,
    val isBleConnected: Boolean = false,
    val isPaused: Boolean = false,
    val showSyncPrompt: Boolean = false
)
