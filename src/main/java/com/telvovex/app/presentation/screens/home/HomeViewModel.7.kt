package com.telvovex.app.presentation.screens.home

import android.app.Application
import android.os.Environment
import android.os.Handler
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.app.data.repository.BleRecordingPersistence
import com.telvovex.app.data.utils.TransferWakeLock
import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.domain.model.SummaryStatus
import com.telvovex.app.domain.model.TranscriptionStatus
import com.telvovex.app.domain.model.UploadStatus
import com.telvovex.app.domain.repository.IRecordingRepository
import com.telvovex.app.presentation.viewmodel.ConnectionState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import wy.android.vm.vmailib.constant.VMPenEventType
import wy.android.vm.vmailib.eventbus.EventListener
import wy.android.vm.vmailib.service.recorderManager

class HomeViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        private const val TAG = "HomeViewModel"
        private const val CONNECT_TIMEOUT_MS = 15_000L
    }

    private val application: Application = app
    private val recordingRepository: IRecordingRepository

    private val _uiState = MutableStateFlow(HomeUiState())
    private var manualConnectInProgress: Boolean = false
    private var connectionStartTime: Long = 0L

    private val mainHandler: Handler
    private val bleTransferWakeLock: TransferWakeLock
    private val firmwareTimeoutRunnable: Runnable
    private val snTimeoutRunnable: Runnable
    private val identityFailRunnable: Runnable
    private val recordStateFallbackRunnable: Runnable
    private val startRecordAfterCancelRunnable: Runnable
    private val scanEventListener: EventListener<VMPenEventType>
    private val bleConnectListener: EventListener<VMPenEventType>
    private val electricListener: EventListener<VMPenEventType>
    private val firmwareListener: EventListener<VMPenEventType>
    private val deviceSnListener: EventListener<VMPenEventType>
    private val recordStatusListener: EventListener<VMPenEventType>
    private val newFileListener: EventListener<VMPenEventType>
    private val bleAudioFileListListener: EventListener<VMPenEventType>
    private val bleDownloadListener: EventListener<VMPenEventType>
    private val bleDeleteListener: EventListener<VMPenEventType>

    // ========== 录音定时器 ==========

    private var durationCounterJob: Job? = null

    private fun startDurationCounter() {
        // Cancelling first keeps two counters from both adding a second each tick.
        durationCounterJob?.cancel()
        // 录音期间每秒将录音时长加 1
        durationCounterJob = viewModelScope.launch {
            // The loop ends once isRecording is false. stopDurationCounter cancels it sooner.
            while (_uiState.value.isRecording) {
                delay(1000)
                _uiState.value = _uiState.value.copy(recordingDuration = _uiState.value.recordingDuration + 1)
            }
        }
    }

    private fun stopDurationCounter() {
        durationCounterJob?.cancel()
        durationCounterJob = null
    }

    // ========== 保存 BLE 录音到数据库 ==========

    /**
     * 保存 BLE 录音到数据库（自动解析创建时间）
     */
    private suspend fun saveBleRecordingToDb(
        fileName: String,
        duration: Int,
        expectedSize: Long,
        ownerUserId: Long,
        localFile: File
    ): Boolean {
        // Returns false when external storage is unavailable and no directory is given.
        val downloadDir = application.getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: return false
        // A missing file or an expected size of zero or less is rejected before anything is
        // written to the database.
        if (!localFile.isFile || expectedSize <= 0L) {
            return false
        }
        return try {
            // 尝试从文件名解析录制时间（格式：yyyyMMddHHmmss）
            val parts = fileName.substringBeforeLast(".")
            // A name that does not match the pattern gives null here instead of throwing.
            // substringBeforeLast leaves a name with no dot whole.
            val parsedTime = runCatching {
                val sdf = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
                sdf.parse(parts)?.time
            }.getOrNull()

            // 优先使用文件名中的时间，解析失败则使用当前时间
            val createdAt = parsedTime ?: System.currentTimeMillis()

            // createdAt and updatedAt take the save time, while recordedAt takes the time parsed
            // from the file name. expiresAt is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, so seven
            // days after saving.
            val fileEntity = RecordingFile(
                fileName = fileName,
                durationMs = duration,
                fileSize = localFile.length(),
                createdAt = System.currentTimeMillis(),
                expiresAt = System.currentTimeMillis() + (7 * 24 * 60 * 60 * 1000L),
                transcriptionStatus = TranscriptionStatus.NONE,
                summaryStatus = SummaryStatus.NONE,
                filePath = localFile.absolutePath,
                uploadStatus = UploadStatus.LOCAL,
                ownerUserId = ownerUserId,
                recordedAt = createdAt,
                updatedAt = System.currentTimeMillis()
            )

            val id = BleRecordingPersistence.persist(
                recordingRepository,
                fileEntity,
                expectedSize,
                File(downloadDir, fileName)
            )
            Log.d(TAG, "BLE 录音已保存到数据库: $fileName, id=$id")

            // Transcription runs in its own coroutine, so the save returns without waiting for it.
            // It is cancelled if the ViewModel is cleared.
            viewModelScope.launch { autoGenerateTranscript(id) } // 自动生成转写
            true
        } catch (e: Exception) {
            Log.e(TAG, "保存 BLE 录音到数据库失败: ${e.message}")
            // Cancellation is rethrown so a cancelled coroutine still stops. Any other failure
            // only reports false to the caller.
            if (e is CancellationException) throw e
            false
        }
    }

    // ========== 录音文件列表 ==========

    private fun observeRecordingFiles() {
        viewModelScope.launch {
            recordingRepository.getAllRecordings().collect { recordings ->
                _uiState.value = _uiState.value.copy(files = recordings)
            }
        }
    }

    // ========== 连接超时：15 秒后若仍为 Connecting 则改为 Disconnected ==========

    private fun startConnectionTimeoutTimer() {
        // The elapsed-time check makes a timer left over from an earlier attempt do nothing if a
        // newer attempt set connectionStartTime less than 15 s ago.
        mainHandler.postDelayed({
            if (_uiState.value.connectionState is ConnectionState.Connecting &&
                System.currentTimeMillis() - connectionStartTime >= CONNECT_TIMEOUT_MS
            ) {
                manualConnectInProgress = false
                _uiState.value = _uiState.value.copy(
                    connectionState = ConnectionState.Disconnected,
                    errorMessage = "连接超时，请确保设备已开机后重试",
                    isConnecting = false
                )
            }
        }, CONNECT_TIMEOUT_MS)
    }

    // ========== 释放资源 ==========

    override fun onCleared() {
        super.onCleared()
        Log.d(TAG, "HomeViewModel 实例清理: #${System.identityHashCode(this)}")

        // Releases the wake lock so a transfer cannot keep the device awake after the screen is
        // gone.
        bleTransferWakeLock.release()
        // Pending handler posts would otherwise run after the ViewModel is cleared and write to
        // its state.
        mainHandler.removeCallbacks(firmwareTimeoutRunnable)
        mainHandler.removeCallbacks(snTimeoutRunnable)
        mainHandler.removeCallbacks(identityFailRunnable)
        mainHandler.removeCallbacks(recordStateFallbackRunnable)
        mainHandler.removeCallbacks(startRecordAfterCancelRunnable)
        // Removing every listener stops recorderManager from delivering events to this cleared
        // instance and holding it in memory.
        recorderManager.removeEventListener(scanEventListener)
        recorderManager.removeEventListener(bleConnectListener)
        recorderManager.removeEventListener(electricListener)
        recorderManager.removeEventListener(firmwareListener)
        recorderManager.removeEventListener(recordStatusListener)
        recorderManager.removeEventListener(newFileListener)
        recorderManager.removeEventListener(bleAudioFileListListener)
        recorderManager.removeEventListener(bleDownloadListener)
        recorderManager.removeEventListener(bleDeleteListener)
        recorderManager.removeEventListener(deviceSnListener)
    }
}
