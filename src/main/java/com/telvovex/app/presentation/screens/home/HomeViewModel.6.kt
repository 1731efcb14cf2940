package com.telvovex.app.presentation.screens.home

import android.app.Application
import android.os.Environment
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.repository.BleRecordingPersistence
import com.telvovex.app.data.utils.TransferWakeLock
import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.domain.repository.IRecordingRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import wy.android.vm.vmailib.bean.AudioFile
import wy.android.vm.vmailib.service.recorderManager
import java.io.File

class HomeViewModel(private val application: Application) : AndroidViewModel(application) {

    private lateinit var recordingRepository: IRecordingRepository
    internal lateinit var backendApiClient: BackendApiClient

    private val _uiState = MutableStateFlow(HomeUiState())
    private lateinit var bleTransferWakeLock: TransferWakeLock
    
    // ========== BLE 录音同步相关 ==========
    private var bleSyncStartJob: Job? = null
    private lateinit var blePendingFiles: MutableList<AudioFile>
    private var bleFileListExpected = false
    private var bleCurrentFileDuration: Int = 0
    private var bleCurrentFileSize: Long = 0
    private var bleStagedFile: Pair<String, File>? = null
    internal var bleSyncAccountGeneration: Long? = null
    internal var bleSyncOwnerUserId: Long = -1L
    internal var bleSyncCancelled: Boolean = false
    internal var bleDownloadedCount: Int = 0
    internal var latestRecordingFiles: List<RecordingFile>? = null
    private var bleFailedCount: Int = 0
    internal lateinit var bleDownloadCompletionTracker: BleDownloadCompletionTracker

    fun refreshRecordingListAfterTransfer() {
        // Any running sync is stopped before the list is reloaded.
        cancelBleSync()
        viewModelScope.launch {
            val files = recordingRepository.getAllRecordings().first()
            latestRecordingFiles = files
            val filtered = filterRecordingFiles(files, _uiState.value.selectedTab, _uiState.value.searchQuery)
            val newCount = files.count { it.isNew }
            _uiState.value = _uiState.value.copy(
                recordingFiles = filtered,
                newCount = newCount,
                showSyncPrompt = false,
                scrollToTop = true
            )
        }
    }

    fun resetScrollToTop() {
        _uiState.value = _uiState.value.copy(scrollToTop = false)
    }

    fun startBleSync() {
        // Refuses a second start while one is being set up, files are still queued, or a download
        // is in progress.
        if (bleSyncStartJob?.isActive != true && blePendingFiles.isEmpty() && _uiState.value.bleSyncState !is BleSyncState.Syncing) {
            bleSyncStartJob = viewModelScope.launch {
                val generation = backendApiClient.getAccountGeneration()
                val userId = backendApiClient.currentSession()?.userId ?: -1L
                // Only commit the owner if the account generation did not change while the session
                // was read, so the user id and generation always describe the same account.
                if (generation == backendApiClient.getAccountGeneration()) {
                    bleSyncOwnerUserId = userId
                    bleSyncAccountGeneration = generation
                    startBleSyncForOwner()
                }
            }
        }
    }

    private fun startBleSyncForOwner() {
        if (blePendingFiles.isEmpty() && _uiState.value.bleSyncState !is BleSyncState.Syncing) {
            Log.d("HomeViewModel", "开始 BLE 同步下载")
            bleTransferWakeLock.acquire()
            if (_uiState.value.isScanning) {
                Log.d("HomeViewModel", "停止蓝牙扫描")
                recorderManager.stopScan()
                _uiState.value = _uiState.value.copy(isScanning = false)
            }
            
            bleSyncCancelled = false
            blePendingFiles.clear()
            bleDownloadCompletionTracker.reset()
            bleDownloadedCount = 0
            bleFailedCount = 0
            _uiState.value = _uiState.value.copy(showSyncPrompt = false)
            // Marks that the next file list from the device belongs to this sync.
            bleFileListExpected = true
            recorderManager.queryLocalAudioFiles()
        }
    }
    
    private fun downloadNextBleFile() {
        if (bleSyncCancelled) return

        // Also reached straight away when the device reports no files. The wake lock is released
        // here.
        if (blePendingFiles.isEmpty()) {
            Log.d("HomeViewModel", "BLE 同步完成: 成功 $bleDownloadedCount, 失败 $bleFailedCount")
            bleTransferWakeLock.release()
            _uiState.value = _uiState.value.copy(
                showSyncPrompt = false,
                bleSyncState = BleSyncState.Completed(bleDownloadedCount, bleFailedCount)
            )
            viewModelScope.launch { refreshRecordings() }
            return
        }

        val fileInfo = blePendingFiles.removeAt(0)
        bleCurrentFileDuration = fileInfo.duration
        bleCurrentFileSize = fileInfo.fileSize
        // The file was already removed from the queue, so add 1 back. For example, 2 done, 1
        // failed and 3 still queued gives file 4 of 7.
        val current = bleDownloadedCount + bleFailedCount + 1
        val total = bleDownloadedCount + bleFailedCount + blePendingFiles.size + 1

        val outputDir = application.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
        // With no storage directory, the file counts as failed and the next one is tried.
        if (outputDir == null) {
            Log.e("HomeViewModel", "获取下载目录失败")
            bleFailedCount++
            downloadNextBleFile()
            return
        }
        if (!outputDir.exists()) outputDir.mkdirs()

        Log.d("HomeViewModel", "开始下载 BLE 文件[$current/$total]: ${fileInfo.fileName}")

        _uiState.value = _uiState.value.copy(
            bleSyncState = BleSyncState.Syncing(fileInfo.fileName, current, total, 0)
        )

        // Captured before launching so the coroutine checks against the sync that queued this
        // file, not one started later.
        val ownerUserId = bleSyncOwnerUserId
        val expectedGeneration = bleSyncAccountGeneration
        viewModelScope.launch {
            try {
                val existingRecording = recordingRepository.findRecordingByFileName(fileInfo.fileName)
                // The lookup suspends, so re-check afterwards. After cancelBleSync the expected
                // generation is null and never matches, so late work stops here.
                if (bleSyncCancelled || expectedGeneration != backendApiClient.getAccountGeneration()) return@launch
                // A same-named recording owned by another user stops the whole sync rather than
                // overwriting it, and the file stays on the device.
                if (existingRecording != null && existingRecording.ownerUserId != ownerUserId) {
                    failBleSync("同名录音属于其他账号，已保留设备原件")
                    return@launch
                }
                val staged = BleRecordingPersistence.createStagingFile(outputDir, fileInfo.fileName)
                bleStagedFile = fileInfo.fileName to staged
                recorderManager.startBleDownloadFile(fileInfo.fileName, staged.absolutePath)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                failBleSync("录音信息读取失败，已保留设备原件")
            }
        }
    }

    fun cancelBleSync() {
        bleSyncStartJob?.cancel()
        bleSyncAccountGeneration = null
        bleSyncCancelled = true
        bleFileListExpected = false
        blePendingFiles.clear()
        bleTransferWakeLock.release()
        recorderManager.cancelBleDownload()
        _uiState.value = _uiState.value.copy(showSyncPrompt = false, bleSyncState = BleSyncState.Idle)
    }
    
    fun dismissBleSyncState() {
        _uiState.value = _uiState.value.copy(bleSyncState = BleSyncState.Idle)
    }
}
