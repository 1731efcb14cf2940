package com.telvovex.app.presentation.screens.home

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.app.data.utils.TransferWakeLock
import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.domain.repository.IDeviceRepository
import com.telvovex.app.domain.repository.IRecordingRepository
import com.telvovex.app.presentation.viewmodel.ConnectionState
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import wy.android.vm.vmailib.bean.AudioFile
import wy.android.vm.vmailib.eventbus.Event
import wy.android.vm.vmailib.message.BleFileDownloadMessage
import wy.android.vm.vmailib.message.NewFileImportMessage
import wy.android.vm.vmailib.service.getRecorderManager

class HomeViewModel(
    application: Application,
    val deviceRepository: IDeviceRepository,
    private val recordingRepository: IRecordingRepository
) : AndroidViewModel(application) {

    private enum class DeviceHandshakeStep {
        Idle,
        WaitingFirmware,
        WaitingSn,
        Binding,
        Ready,
        Failed
    }

    private val _uiState = MutableStateFlow(HomeUiState())
    private var postBindCommandsSent = false
    private var blePendingFiles = mutableListOf<AudioFile>()
    private fun sendPostBindCommands() {
        // The bind follow-up commands go out at most once while this flag is set.
        if (postBindCommandsSent) return
        postBindCommandsSent = true
        getRecorderManager().readElectric()
        getRecorderManager().checkNewFile()
        viewModelScope.launch {
            sendActivationCommandWithRetry()
        }
    }

    private suspend fun sendActivationCommandWithRetry() {
        val maxRetries = 2
        // At most two activation attempts. A lost connection stops the retries without setting an
        // error.
        repeat(maxRetries) { attempt ->
            if (_uiState.value.connectionState !is ConnectionState.Connected) return
            val activated = deviceRepository.sendDeviceBindCommand(true)
            if (activated) {
                Log.d("HomeViewModel", "设备激活成功")
                return
            }
            Log.w("HomeViewModel", "设备激活失败: attempt=$attempt")
        }
        // Reached only after every attempt ran and failed.
        _uiState.value = _uiState.value.copy(
            errorMessage = "设备激活失败，请重新连接设备重试"
        )
    }

    private var bleCurrentFileDuration = 0
    private var bleCurrentFileSize = 0L
    private var bleStagedFile: Pair<String, File>? = null
    var bleSyncOwnerUserId: Long = 0L

    private val bleTransferWakeLock = TransferWakeLock(application)
    var bleSyncAccountGeneration: Long? = null

    var bleSyncCancelled = false
    val bleSavingFileNames = mutableSetOf<String>()

    private var deviceHandshakeStep = DeviceHandshakeStep.Idle

    private fun newFileListener(event: Event, model: HomeViewModel): Unit = with(model) {
        val msg = event as NewFileImportMessage
        val state = msg.state
        // Only state 1 marks an import in progress; any other value clears it.
        val newImportInProgress = (state == 1)
        _uiState.value = _uiState.value.copy(importInProgress = newImportInProgress)
        if (newImportInProgress) {
            viewModelScope.launch {
                refreshRecordings()
            }
            // Auto sync only once the device handshake has completed
            if (deviceHandshakeStep == DeviceHandshakeStep.Ready) {
                startBleSync()
            } else {
                Log.d("HomeViewModel", "设备尚未绑定成功，暂不自动同步: step=$deviceHandshakeStep")
            }
        }
        Unit
    }

    private var latestRecordingFiles = emptyList<RecordingFile>()

    private fun bleDownloadListener(event: Event, model: HomeViewModel): Unit = with(model) {
        val msg = (event as BleFileDownloadMessage)
        // Status codes not listed here are ignored.
        when (msg.status) {
            0 -> {
                // 更新下载进度
                val progress = if (msg.totalBytes > 0) {
                    ((msg.bytesRead * 100) / msg.totalBytes).toInt().coerceIn(0, 100)
                } else 0
                val currentState = _uiState.value.bleSyncState
                // Progress is applied only while syncing; events in any other state are dropped.
                if (currentState is BleSyncState.Syncing) {
                    _uiState.value = _uiState.value.copy(
                        bleSyncState = currentState.copy(progress = progress)
                    )
                }
            }
            1 -> {
                if (bleSyncCancelled) return
                val fileName = msg.fileName
                val staged = bleStagedFile
                // Completion is only accepted for the file currently staged; events for any other
                // name are dropped.
                if (staged == null || staged.first != fileName) return
                // add() returns false if the name is already being saved, so a repeated completion
                // event for the same file starts no second save.
                if (!bleSavingFileNames.add(fileName)) return
                val filePair = staged.second
                // The staged file is cleared before the save launches, so a later completion with
                // the same name fails the staged check.
                bleStagedFile = null
                // These values are copied now so the launched save uses the state at completion,
                // not values a later file may overwrite.
                val duration = bleCurrentFileDuration
                val fileSize = bleCurrentFileSize
                val sessionId = getRecorderManager().connectionSessionId
                val ownerUserId = bleSyncOwnerUserId
                val generation = bleSyncAccountGeneration
                viewModelScope.launch {
                    downloadStagedFile(sessionId, generation, fileName, filePair, duration, fileSize, ownerUserId)
                }
            }
            -1 -> {
                if (bleSyncCancelled) return
                Log.e("HomeViewModel", "BLE 文件下载失败: ${msg.fileName}")
                failBleSync("文件 ${msg.fileName} 下载失败，请重新下载")
            }
            -3 -> {
                if (bleSyncCancelled) return
                Log.e("HomeViewModel", "BLE 文件不存在: ${msg.fileName}")
                failBleSync("文件 ${msg.fileName} 不存在，请重新同步")
            }
            -5 -> {
                if (bleSyncCancelled) return
                Log.e("HomeViewModel", "BLE 下载超时: ${msg.fileName}")
                failBleSync("文件 ${msg.fileName} 下载超时，数据不完整，请重新下载")
            }
            -6 -> {
                if (bleSyncCancelled) return
                Log.e("HomeViewModel", "BLE 丢包检测: ${msg.fileName}")
                failBleSync("文件 ${msg.fileName} 传输数据不完整(丢包)，请重新下载")
            }
            -4 -> {
                if (bleSyncCancelled) return
                Log.e("HomeViewModel", "BLE 连接断开，下载中断: ${msg.fileName}")
                failBleSync("蓝牙连接已断开，文件 ${msg.fileName} 下载中断，请重新连接后下载")
            }
            -2 -> {
                Log.d("HomeViewModel", "BLE 文件下载已取消")
                // This flag makes the completion and error branches ignore events that arrive
                // after the cancel.
                bleSyncCancelled = true
                blePendingFiles.clear()
                bleTransferWakeLock.release()
                _uiState.value = _uiState.value.copy(bleSyncState = BleSyncState.Idle)
            }
        }
    }

    /**
     * 刷新录音列表
     */
    fun refreshRecordingList() {
        viewModelScope.launch {
            refreshRecordings()
        }
    }

    private suspend fun refreshRecordings() {
        // first() reads a single snapshot rather than collecting updates.
        val allRecordings = recordingRepository.getAllRecordings().first()
        latestRecordingFiles = allRecordings
        val filtered = filterRecordingFiles(
            recordings = allRecordings,
            selectedTab = _uiState.value.selectedTab,
            searchQuery = _uiState.value.searchQuery
        )
        _uiState.value = _uiState.value.copy(
            recordingFiles = filtered,
            newFileCount = allRecordings.count { it.isNew() }
        )
    }

}
