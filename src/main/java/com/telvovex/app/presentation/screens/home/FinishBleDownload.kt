/*
 * Finishes one staged BLE download. The staged file is saved off the main thread, and the download
 * is counted only if the save succeeded, sync was not cancelled, and the connection session and
 * account generation still match. The staged file and its saving-set entry are cleaned up on every
 * outcome.
 */
package com.telvovex.app.presentation.screens.home

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import wy.android.vm.vmailib.service.recorderManager

internal suspend fun HomeViewModel.finishBleDownload(
    connectionSessionId: Long?,
    accountGeneration: Long?,
    fileName: String,
    stagedFile: File,
    duration: Int,
    expectedSize: Long,
    ownerUserId: Long
) {
    try {
        val saved = withContext(Dispatchers.IO) {
            saveBleRecording(fileName, duration, expectedSize, ownerUserId, stagedFile)
        }
        if (!saved) {
            failBleSync("录音保存失败，已保留设备原件，请重新同步")
        } else if (bleSyncCancelled || recorderManager.getConnectionSessionId() != connectionSessionId) {
            // Do not record cancellation or a session race as a completed transfer.
        } else {
            val currentGeneration = backendApiClient.accountGeneration
            if (accountGeneration == null || currentGeneration != accountGeneration) {
                // Account generation is unknown or has changed: skip completion.
            } else if (bleDownloadCompletionTracker.markCompleted(fileName)) {
                bleDownloadedCount += 1
                refreshRecordings()
                // The device copy is removed last, so any earlier failure leaves it on the device.
                recorderManager.removeFile(fileName)
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not reported as a save failure.
        throw e
    } catch (e: Exception) {
        failBleSync("录音保存失败，已保留设备原件，请重新同步")
    } finally {
        stagedFile.delete()
        bleSavingFileNames.remove(fileName)
    }
}
