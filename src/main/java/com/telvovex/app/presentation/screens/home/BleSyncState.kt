/*
 * Models the BLE sync status as exactly one of four states: idle, syncing one file, failed with a
 * message, or completed.
 */
package com.telvovex.app.presentation.screens.home

sealed class BleSyncState {
    data object Idle : BleSyncState()
    data class Syncing(
        val currentFileName: String,
        val currentFileIndex: Int,
        val totalFiles: Int,
        val progress: Int
    ) : BleSyncState()
    data class Error(val message: String) : BleSyncState()
    /**
     * The counts of downloaded and failed files are kept apart.
     */
    data class Completed(val downloadedCount: Int, val failedCount: Int) : BleSyncState()
}
