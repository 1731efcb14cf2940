/*
 * Immutable snapshot of the update screen: check, download and install flags, current and latest
 * versions, notes, progress and optional error.
 */
package com.telvovex.app.presentation.viewmodel

data class OTAUiState(
    val isChecking: Boolean = false,
    val isDownloading: Boolean = false,
    val isInstalling: Boolean = false,
    val currentVersion: String = "",
    val latestVersion: String = "",
    val releaseNotes: String? = null,
    val downloadProgress: Float = 0f,
    val error: String? = null
)
