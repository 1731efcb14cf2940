package com.telvovex.app.presentation.viewmodel

/**
 * 設定畫面的 UI 狀態
 */
data class SettingsUiState(
    val noiseReductionLevel: Int = 0,
    val gainLevel: Int = 0,
    val autoDownloadEnabled: Boolean = true,
    val playbackSpeed: Float = 1.0f,
    val error: String? = null
)
