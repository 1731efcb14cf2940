package com.telvovex.app.presentation.screens.home

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.domain.model.SummaryStatus
import com.telvovex.app.domain.model.TranscriptionStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    private var pendingTranscriptionSyncJob: Job? = null

    companion object

    // Polls the backend every 30 seconds while any transcription or summary is still processing.
    private fun syncPendingTranscriptionsIfNeeded(files: List<RecordingFile>) {
        // Summary processing counts as pending only once transcription has completed. A summary
        // marked PROCESSING before that does not start polling.
        val hasPendingWork = files.any { file ->
            file.transcriptionStatus == TranscriptionStatus.PROCESSING ||
                (file.transcriptionStatus == TranscriptionStatus.COMPLETED &&
                    file.summaryStatus == SummaryStatus.PROCESSING)
        }
        if (hasPendingWork) {
            // Repeated calls while work is pending keep a single poll loop instead of stacking
            // another.
            if (pendingTranscriptionSyncJob?.isActive == true) return
            pendingTranscriptionSyncJob = viewModelScope.launch {
                while (isActive) {
                    // A failed sync is only logged. The loop keeps polling until cancelled.
                    runCatching { transcriptionRepository.syncPendingTranscriptions() }
                        .onFailure { e ->
                            Log.w("HomeViewModel", "转写状态兜底同步失败: ${e.message}")
                        }
                    // The first sync runs immediately, and each later one follows 30000 ms after
                    // the previous attempt ends.
                    delay(30000L)
                }
            }
            return
        }
        // With no pending work, the loop stops and the job is cleared, so the next pending list
        // starts a new one.
        pendingTranscriptionSyncJob?.cancel()
        pendingTranscriptionSyncJob = null
    }

    private fun observeUserSession() {
        // 实时观察会话变化
        viewModelScope.launch {
            backendApiClient.sessionFlow.collect { session ->
                if (session != null) {
                    _uiState.value = _uiState.value.copy(
                        displayName = session.displayName,
                        totalBatteryMinutes = session.totalBatteryMinutes,
                        usedBatteryMinutes = session.usedBatteryMinutes,
                        availableBatteryMinutes = session.availableBatteryMinutes
                    )
                    // A non-null session re-filters the cached list with the current tab and
                    // query. A null session leaves the state untouched.
                    latestRecordingFiles?.let { files ->
                        _uiState.value = _uiState.value.copy(
                            recordingFiles = filterRecordingFiles(
                                files,
                                _uiState.value.selectedTab,
                                _uiState.value.searchQuery
                            )
                        )
                    }
                }
            }
        }
    }

    fun selectTab(tab: RecordingTab) {
        _uiState.value = _uiState.value.copy(
            selectedTab = tab,
            recordingFiles = filterRecordingFiles(
                latestRecordingFiles,
                tab,
                _uiState.value.searchQuery
            )
        )
    }

    fun updateSearchQuery(query: String) {
        _uiState.value = _uiState.value.copy(
            searchQuery = query,
            recordingFiles = filterRecordingFiles(
                latestRecordingFiles,
                _uiState.value.selectedTab,
                query
            )
        )
    }

    fun clearSearch() {
        updateSearchQuery("")
    }

    fun downloadNewRecordings() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isDownloading = true, errorMessage = null)
            try {
                // 仅下载新录音
                val newRecordings = _uiState.value.recordingFiles.filter { it.isNew() }
                downloadRecordingsUseCase(newRecordings)
                _uiState.value = _uiState.value.copy(isDownloading = false)
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isDownloading = false,
                    errorMessage = e.message ?: "下载失败"
                )
            }
        }
    }

    fun deleteRecording(file: RecordingFile) {
        viewModelScope.launch {
            recordingRepository.deleteRecording(file)
        }
    }

    /** 更新录音标题 */
    fun updateRecordingTitle(fileId: Long, title: String) {
        val trimmed = title.trim()
        // A whitespace-only title is rejected without touching the repository. The saved title is
        // the trimmed one.
        if (trimmed.isBlank()) {
            _uiState.value = _uiState.value.copy(errorMessage = "标题不能为空")
            return
        }
        viewModelScope.launch {
            try {
                // The flow's first emission is used. Null means no recording has this id.
                val file = recordingRepository.getRecordingById(fileId).first() ?: run {
                    _uiState.value = _uiState.value.copy(errorMessage = "录音文件不存在")
                    return@launch
                }
                recordingRepository.updateTitle(file.id, trimmed)
            } catch (e: Exception) {
                Log.e("HomeViewModel", "更新标题失败: ${e.message}", e)
                _uiState.value = _uiState.value.copy(errorMessage = "保存标题失败: ${e.message}")
            }
        }
    }

}
