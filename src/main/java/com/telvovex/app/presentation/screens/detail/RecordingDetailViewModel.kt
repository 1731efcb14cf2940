/*
 * Drives the detail screen for one recording and keeps all screen state in a single DetailUiState
 * StateFlow, which every action updates by copying it. loadRecording must run first. It fixes
 * currentFileId and restarts collectors on the recording, its segments and the shared ASR progress
 * stream. Each recording emission then decides whether to poll, or query once, the backend summary
 * and transcription tasks. Playback uses one lazily created MediaPlayer whose position is kept in
 * whole seconds and polled every 250 ms while playing. Edits and task submissions only write
 * through the repositories and rely on those collectors to refresh the screen. The share methods
 * turn current state into plain text, Markdown files or a copied audio file exposed through a
 * FileProvider Uri.
 */
package com.telvovex.app.presentation.screens.detail

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.app.data.export.AigcContentType
import com.telvovex.app.data.export.AigcMarkdownExporter
import com.telvovex.app.data.local.datastore.DevicePreferences
import com.telvovex.app.data.repository.asrProgressFlow
import com.telvovex.app.data.worker.TranscriptionWorker
import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.domain.model.SummaryStatus
import com.telvovex.app.domain.model.TranscriptionSegment
import com.telvovex.app.domain.model.TranscriptionStatus
import com.telvovex.app.domain.model.UploadStatus
import com.telvovex.app.domain.repository.IRecordingRepository
import com.telvovex.app.domain.repository.ITranscriptionRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * 录音详情 ViewModel
 *
 * 管理录音详情界面的状态和逻辑，包括：
 * - 加载录音详情
 * - 触发转写任务（通过 WorkManager）
 * - 基于转写结果生成总结
 * - 删除录音
 *
 * 关键设计：转写任务通过 WorkManager 提交，不阻塞前台。
 * 用户可以离开详情页，转写结果写入后通过 Flow 自动刷新。
 */
@HiltViewModel
class RecordingDetailViewModel @Inject constructor(
    private val recordingRepository: IRecordingRepository,
    private val transcriptionRepository: ITranscriptionRepository,
    private val devicePreferences: DevicePreferences,
    @ApplicationContext private val context: Context
) : ViewModel() {

    companion object {
        private const val TAG = "RecordingDetailVM"
        /**
         * Gap between backend summary syncs. With 40 attempts the loop waits at most 39 gaps, 39 ×
         * 30 s = 19.5 minutes, before giving up.
         */
        private const val AUTO_SUMMARY_SYNC_INTERVAL_MS = 30_000L
        /**
         * Upper bound on sync calls per polled task. The last attempt skips its delay, so the job
         * ends right after it.
         */
        private const val AUTO_SUMMARY_SYNC_ATTEMPTS = 40
    }

    /**
     * Single source of screen state. Every writer replaces it with copy(...) of the current value
     * and changes only the fields it owns.
     */
    private val _uiState = MutableStateFlow(DetailUiState())
    val uiState: StateFlow<DetailUiState> = _uiState.asStateFlow()

    /**
     * One-shot signal asking the screen to request the notification permission. The spare buffer
     * slot lets tryEmit succeed without suspending. With no collector attached the signal is
     * simply dropped, because nothing is replayed.
     */
    private val _notificationPermissionRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val notificationPermissionRequests: SharedFlow<Unit> = _notificationPermissionRequests.asSharedFlow()

    /** 当前正在查看的录音 ID */
    private var currentFileId: Long = 0L

    /** MediaPlayer 实例（用于音频播放） */
    private var mediaPlayer: MediaPlayer? = null

    /** 播放进度轮询任务 */
    private var positionUpdateJob: kotlinx.coroutines.Job? = null
    /**
     * Job that keeps syncing a backend summary task while the recording's summary stays in
     * processing. syncAutoSummaryIfNeeded cancels the old job before starting a new one, so at
     * most one runs at a time.
     */
    private var backendSummarySyncJob: kotlinx.coroutines.Job? = null
    /** 当前录音的 Flow 监听任务 */
    private val recordingCollectJobs = mutableListOf<kotlinx.coroutines.Job>()
    /**
     * Task id the polling job belongs to. It tells whether a new emission concerns the polled task
     * and whether the job may be stopped.
     */
    private var backendSummaryTaskId: Long? = null
    /**
     * Task id whose failed state was already re-queried, so each failed task is re-checked once
     * per visit to the recording.
     */
    private var failedSyncCheckedTaskId: Long? = null
    /**
     * Task id that has already had a one-shot summary check or a polling run. Both paths set it,
     * so syncMissingSummaryIfNeeded never queries that task again.
     */
    private var missingSummaryCheckedTaskId: Long? = null

    /**
     * 加载指定录音的详情
     *
     * 如果正在查看的录音变化，先释放旧的播放器
     */
    fun loadRecording(id: Long) {
        // Per-recording state is reset only when the id changes. Calling again with the same id
        // keeps the player and the task markers but still restarts the collectors below.
        if (id != currentFileId) {
            // 释放旧播放器
            releaseMediaPlayer()
            // The released player cannot be playing, so the flag is cleared to keep the play
            // button consistent.
            _uiState.value = _uiState.value.copy(isPlaying = false)
            backendSummarySyncJob?.cancel()
            backendSummarySyncJob = null
            backendSummaryTaskId = null
            failedSyncCheckedTaskId = null
            missingSummaryCheckedTaskId = null
            currentFileId = id
        }

        // Earlier collectors are cancelled first, so a repeated call does not leave two collectors
        // writing the same fields.
        recordingCollectJobs.forEach { it.cancel() }
        recordingCollectJobs.clear()

        recordingCollectJobs += viewModelScope.launch {
            // Each emission stores the recording, then runs the status checks in this order.
            // syncAutoSummaryIfNeeded runs before syncMissingSummaryIfNeeded, so a task it starts
            // polling is already marked and does not also get a one-shot check.
            recordingRepository.getRecordingById(id).collect { recording ->
                _uiState.value = _uiState.value.copy(
                    recordingFile = recording,
                    isLoading = false,
                    errorMessage = null
                )
                updateCanStartTranscribeState(recording)
                syncAutoSummaryIfNeeded(recording)
                syncMissingSummaryIfNeeded(recording)
                syncFailedTaskIfNeeded(recording)
            }
        }

        // 监听该录音的转写结果
        recordingCollectJobs += viewModelScope.launch {
            // Segments come straight from the repository. Local edits, speaker renames and worker
            // results therefore appear without any explicit reload.
            transcriptionRepository.getSegmentsForFile(id).collect { segments ->
                _uiState.value = _uiState.value.copy(
                    transcriptionSegments = segments
                )
            }
        }

        recordingCollectJobs += viewModelScope.launch {
            // The progress stream is shared by all recordings. The filter reads currentFileId at
            // each emission, and a match overwrites successMessage with the progress text.
            asrProgressFlow.collect { (recordingId, progress) ->
                if (recordingId == currentFileId) {
                    _uiState.value = _uiState.value.copy(successMessage = progress)
                }
            }
        }

        // 加载 ASR 模型配置
        loadAsrModelOptions()

        // 加载模板配置
        loadTemplateOptions()

        // 加载总结多模型配置
        loadSummaryModelOptions()

        // 加载热词表列表
        loadHotwordOptions()
    }

    /**
     * Starts or stops polling of the backend summary task. Polling applies only when transcription
     * is completed, the summary is still processing and a task id exists.
     */
    private fun syncAutoSummaryIfNeeded(recording: RecordingFile?) {
        val taskId = recording?.transcribeTaskId
        val needsAutoSummary = recording?.transcriptionStatus == TranscriptionStatus.COMPLETED &&
            recording.summaryStatus == SummaryStatus.PROCESSING

        if (!needsAutoSummary || taskId == null) {
            // The job is stopped only when the recording is gone or the emission concerns the
            // polled task. An emission for another task leaves the job alone, and the job's own
            // re-check below ends it.
            if (recording == null || taskId == backendSummaryTaskId) {
                backendSummarySyncJob?.cancel()
                backendSummarySyncJob = null
                backendSummaryTaskId = null
            }
            return
        }

        // Repeated database emissions for the task already being polled must not restart the loop,
        // or the attempt count would reset on every change.
        if (backendSummaryTaskId == taskId && backendSummarySyncJob?.isActive == true) {
            return
        }
        // Marks the task so the one-shot check is skipped later, for example when this summary
        // completes with a blank title.
        missingSummaryCheckedTaskId = taskId

        backendSummarySyncJob?.cancel()
        backendSummaryTaskId = taskId
        // Each attempt syncs once and then re-reads the stored recording. Sync failures are only
        // logged, so one network error does not end the polling.
        backendSummarySyncJob = viewModelScope.launch {
            repeat(AUTO_SUMMARY_SYNC_ATTEMPTS) { attempt ->
                runCatching {
                    transcriptionRepository.syncBackendSummaryTask(taskId)
                }.onFailure { e ->
                    Log.w(TAG, "自动总结同步失败: taskId=$taskId, error=${e.message}")
                }

                // Uses currentFileId at this moment. After a switch to another recording, the task
                // id no longer matches and the loop ends.
                val currentRecording = recordingRepository.getRecordingById(currentFileId).first()
                if (currentRecording?.summaryStatus != SummaryStatus.PROCESSING ||
                    currentRecording.transcribeTaskId != taskId
                ) {
                    return@launch
                }

                if (attempt < AUTO_SUMMARY_SYNC_ATTEMPTS - 1) {
                    delay(AUTO_SUMMARY_SYNC_INTERVAL_MS)
                }
            }
        }
    }

    /**
     * Re-queries the backend transcription task once when either the transcription or the summary
     * is marked failed. A recording without a task id has nothing to query.
     */
    private fun syncFailedTaskIfNeeded(recording: RecordingFile?) {
        val taskId = recording?.transcribeTaskId ?: return
        val hasFailedStatus = recording.transcriptionStatus == TranscriptionStatus.FAILED ||
            recording.summaryStatus == SummaryStatus.FAILED
        // Once a task has been re-queried, later emissions of the same failed state are ignored
        // until a different recording is loaded.
        if (!hasFailedStatus || failedSyncCheckedTaskId == taskId) {
            return
        }
        failedSyncCheckedTaskId = taskId

        viewModelScope.launch {
            runCatching {
                transcriptionRepository.syncBackendTranscribeTask(taskId)
            }.onFailure { e ->
                Log.w(TAG, "失败状态复查失败: taskId=$taskId, error=${e.message}")
            }
        }
    }

    /**
     * 转写已完成但总结缺失（或总结完成但标题为空）时，向后端核对一次总结任务
     * 每个任务只核对一次
     */
    private fun syncMissingSummaryIfNeeded(recording: RecordingFile?) {
        val taskId = recording?.transcribeTaskId ?: return
        if (recording.transcriptionStatus != TranscriptionStatus.COMPLETED) return

        val needsSync = when (recording.summaryStatus) {
            SummaryStatus.NONE -> true
            // A completed summary still counts as missing when the recording has no title.
            SummaryStatus.COMPLETED -> recording.title.isNullOrBlank()
            else -> false
        }
        // The marker set here or by syncAutoSummaryIfNeeded limits this to one call per task per
        // visit. For example, task 7 completed with a blank title triggers one sync, and the
        // emission caused by that sync does not trigger another.
        if (!needsSync || missingSummaryCheckedTaskId == taskId) return
        missingSummaryCheckedTaskId = taskId

        viewModelScope.launch {
            runCatching {
                transcriptionRepository.syncBackendSummaryTask(taskId)
            }.onFailure { e ->
                Log.w(TAG, "总结缺失核对失败: taskId=$taskId, error=${e.message}")
            }
        }
    }

    private fun loadAsrModelOptions() {
        viewModelScope.launch {
            try {
                // The four ASR settings load in sequence, and the state is written only after all
                // of them succeed. If any call throws, nothing is applied and only a log line
                // remains.
                val asrModel = transcriptionRepository.getAsrModel()
                val modelOptions = transcriptionRepository.getModelOptions()
                val asrLanguage = transcriptionRepository.getAsrLanguage()
                val languageOptions = transcriptionRepository.getLanguageOptions()
                _uiState.value = _uiState.value.copy(
                    asrModel = asrModel,
                    modelOptions = modelOptions,
                    asrLanguage = asrLanguage,
                    languageOptions = languageOptions
                )
            } catch (e: Exception) {
                Log.e(TAG, "加载转写配置失败: ${e.message}")
            }
        }
    }

    private fun loadTemplateOptions() {
        viewModelScope.launch {
            try {
                val templates = transcriptionRepository.getSummarizeTemplateOptions()
                val currentTemplate = transcriptionRepository.getCurrentTemplateId()
                // When the saved template code is not among the options, a fixed default name is
                // shown, while the stored id is kept unchanged.
                val currentTemplateName = templates.find { it.code == currentTemplate }?.name ?: "会议"
                _uiState.value = _uiState.value.copy(
                    currentTemplateId = currentTemplate,
                    currentTemplateName = currentTemplateName,
                    templateOptions = templates
                )
            } catch (e: Exception) {
                Log.e(TAG, "加载模板失败: ${e.message}")
            }
        }
    }

    fun setAsrModel(model: String) {
        viewModelScope.launch {
            // State changes only after the repository call returns, so the UI reflects a saved
            // value.
            transcriptionRepository.setAsrModel(model)
            _uiState.value = _uiState.value.copy(asrModel = model)
        }
    }

    fun setAsrLanguage(language: String) {
        viewModelScope.launch {
            transcriptionRepository.setAsrLanguage(language)
            _uiState.value = _uiState.value.copy(asrLanguage = language)
        }
    }

    fun setTemplate(templateId: String, templateName: String) {
        viewModelScope.launch {
            try {
                // The id and the display name are passed in together because the name is not
                // looked up again here.
                transcriptionRepository.setSummarizeTemplate(templateId)
                _uiState.value = _uiState.value.copy(
                    currentTemplateId = templateId,
                    currentTemplateName = templateName
                )
            } catch (e: Exception) {
                Log.e(TAG, "设置模板失败: ${e.message}")
            }
        }
    }

    fun setSummaryModel(model: String) {
        viewModelScope.launch {
            // As with the ASR settings, the UI model changes only after the repository has stored
            // it.
            transcriptionRepository.setSummaryModel(model)
            _uiState.value = _uiState.value.copy(summaryModel = model)
        }
    }

    private fun loadSummaryModelOptions() {
        viewModelScope.launch {
            try {
                val summaryModel = transcriptionRepository.getSummaryModel()
                val options = transcriptionRepository.getSummaryModelOptions()
                _uiState.value = _uiState.value.copy(
                    summaryModel = summaryModel,
                    summaryModelOptions = options
                )
            } catch (e: Exception) {
                Log.e(TAG, "加载总结模型失败: ${e.message}")
            }
        }
    }

    private fun loadHotwordOptions() {
        viewModelScope.launch {
            // The loading flag covers only the repository call. Success and failure both clear it
            // and reset the selection, since a previous id may not exist in the new list.
            _uiState.value = _uiState.value.copy(isLoadingHotwords = true)
            try {
                val tables = transcriptionRepository.listHotWordVocabulary()
                // 只保留有数字形式词表 ID 的热词表
                _uiState.value = _uiState.value.copy(
                    hotwordOptions = tables.filter { it.vocabularyId.toLongOrNull() != null },
                    selectedHotwordTableId = null,
                    isLoadingHotwords = false
                )
            } catch (e: Exception) {
                Log.e(TAG, "加载热词表失败: ${e.message}")
                _uiState.value = _uiState.value.copy(
                    hotwordOptions = emptyList(),
                    selectedHotwordTableId = null,
                    isLoadingHotwords = false
                )
            }
        }
    }

    /**
     * 选择转写热词表
     */
    fun selectHotwordTable(tableId: Long?) {
        // Keeps the id only if it matches a loaded option. With options "12" and "34", selecting
        // 12 keeps it, while selecting 99 stores null, as does passing null.
        val safeTableId = tableId?.takeIf { id ->
            _uiState.value.hotwordOptions.any { it.vocabularyId.toLongOrNull() == id }
        }
        _uiState.value = _uiState.value.copy(selectedHotwordTableId = safeTableId)
    }

    fun showDeleteDialog() {
        _uiState.value = _uiState.value.copy(showDeleteDialog = true)
    }

    fun hideDeleteDialog() {
        _uiState.value = _uiState.value.copy(showDeleteDialog = false)
    }

    /**
     * 删除当前录音
     *
     * @param onDeleted 删除成功后的回调
     */
    fun deleteRecording(onDeleted: () -> Unit) {
        viewModelScope.launch {
            try {
                // With no loaded recording the coroutine ends quietly and onDeleted is never
                // called.
                val recording = _uiState.value.recordingFile ?: return@launch
                // 删除文件
                recording.filePath?.let { path ->
                    val file = File(path)
                    // The audio file is removed before the database row. The player is released
                    // only after both steps, and onDeleted runs last. Any exception skips the
                    // callback and shows the message instead.
                    if (file.exists()) file.delete()
                }
                // 删除数据库记录
                recordingRepository.deleteRecording(recording)
                releaseMediaPlayer()
                onDeleted()
            } catch (e: Exception) {
                Log.e(TAG, "删除失败: ${e.message}")
                _uiState.value = _uiState.value.copy(
                    errorMessage = e.message
                )
            }
        }
    }

    /**
     * 手动发起/重试转写
     *
     * @param recordingContext 转写上下文（可选）
     */
    fun startManualTranscribe(recordingContext: String? = null) {
        // The id and model are captured before launching. A blank model is sent as null.
        val fileId = currentFileId
        val asrModel = _uiState.value.asrModel.takeUnless { it.isBlank() }

        // 0 is the value before any loadRecording, so calls made before a recording is loaded are
        // rejected here.
        if (fileId <= 0) {
            _uiState.value = _uiState.value.copy(
                errorMessage = "录音文件 ID 无效"
            )
            return
        }

        viewModelScope.launch {
            try {
                // 显示转写提交中的提示
                _uiState.value = _uiState.value.copy(
                    errorMessage = null,
                    successMessage = "正在创建转写任务...",
                    isStartingTranscribe = true
                )

                // The hotword selection is read at request time, so the table chosen on screen is
                // the one submitted.
                transcriptionRepository.startManualTranscribe(
                    fileId = fileId,
                    recordingContext = recordingContext,
                    userHotwordTableId = _uiState.value.selectedHotwordTableId,
                    selectedAsrModel = asrModel
                )
                _uiState.value = _uiState.value.copy(
                    successMessage = "转写任务已创建，正在处理中...",
                    isStartingTranscribe = false
                )
            } catch (e: Exception) {
                Log.e(TAG, "发起转写失败: ${e.message}", e)
                _uiState.value = _uiState.value.copy(
                    errorMessage = "发起转写失败: ${e.message}",
                    successMessage = null,
                    isStartingTranscribe = false
                )
            }
        }
    }

    /**
     * 已上传且尚未转写的录音允许手动发起转写
     */
    private fun updateCanStartTranscribeState(recording: RecordingFile?) {
        // For example, an uploaded recording with transcription NONE gives true. A recording still
        // uploading, or one already transcribing, completed or failed, gives false, and so does
        // null.
        val canStart = recording?.let {
            it.uploadStatus == UploadStatus.UPLOADED &&
                it.transcriptionStatus == TranscriptionStatus.NONE
        } ?: false
        _uiState.value = _uiState.value.copy(canStartTranscribe = canStart)
    }

    /**
     * 初始化 MediaPlayer
     *
     * @param filePath 音频文件路径
     * @return 是否初始化成功
     */
    private fun initializeMediaPlayer(filePath: String): Boolean {
        // Builds a prepared player for the file and copies its duration and clamped position into
        // state. Returns false, with the field left null, when the file is missing or any step
        // throws.
        return try {
            if (!File(filePath).exists()) {
                Log.e(TAG, "Audio file not found: $filePath")
                return false
            }

            // Frees the previous player and stops its poller before the field is replaced.
            releaseMediaPlayer()

            MediaPlayer().apply {
                // Held before preparing so the catch below can release it if preparing throws.
                mediaPlayer = this
                setDataSource(filePath)
                prepare()

                // After a seek finishes, the state takes the player's real position, rounded up to
                // whole seconds.
                setOnSeekCompleteListener {
                    _uiState.value = _uiState.value.copy(
                        currentPosition = durationToSeconds(currentPosition)
                    )
                }

                // At the end of the audio, polling stops and the player rewinds to 0 but stays
                // prepared, so the next play starts from the beginning without re-initialising.
                setOnCompletionListener {
                    viewModelScope.launch {
                        stopPositionUpdates()
                        seekPlayerTo(this@apply, 0)
                        _uiState.value = _uiState.value.copy(
                            isPlaying = false,
                            currentPosition = 0
                        )
                    }
                }

                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener. The player is released and the state reset, so the next
                // play builds a new one.
                setOnErrorListener { _, what, extra ->
                    Log.e(TAG, "MediaPlayer error: what=$what extra=$extra")
                    viewModelScope.launch {
                        stopPositionUpdates()
                        release()
                        mediaPlayer = null
                        _uiState.value = _uiState.value.copy(
                            isPlaying = false,
                            playbackDuration = 0,
                            currentPosition = 0,
                            playbackSpeed = 1.0f
                        )
                    }
                    true
                }
            }

            // For example, a duration of 61,200 ms becomes 62 s. A stored position of 70 is
            // clamped to 62, while 30 is kept and the new player seeks there. A position chosen
            // before the player existed is thereby restored.
            val duration = durationToSeconds(mediaPlayer!!.duration)
            val currentPosition = _uiState.value.currentPosition.coerceIn(0, duration)
            _uiState.value = _uiState.value.copy(
                currentPosition = currentPosition,
                playbackDuration = duration
            )
            if (currentPosition > 0) {
                seekPlayerTo(mediaPlayer ?: return false, currentPosition)
            }

            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize MediaPlayer: ${e.message}")
            releaseMediaPlayer()
            false
        }
    }

    /**
     * 开始/暂停播放
     */
    fun togglePlayPause() {
        // Missing or blank paths stop here with only a log line, and the playing flag stays
        // unchanged.
        val filePath = _uiState.value.recordingFile?.filePath?.takeUnless { it.isBlank() } ?: run {
            Log.e(TAG, "No file path available for playback")
            return
        }

        // 初始化播放器
        if (mediaPlayer == null) {
            // The player is created on first use. A failed init returns without touching the play
            // state.
            val initialized = initializeMediaPlayer(filePath)
            if (!initialized) return
        }

        // Play or pause follows the state flag, not a query on the player.
        if (_uiState.value.isPlaying) {
            mediaPlayer?.pause()
            stopPositionUpdates()
            _uiState.value = _uiState.value.copy(isPlaying = false)
        } else {
            mediaPlayer?.start()
            startPositionUpdates()
            _uiState.value = _uiState.value.copy(isPlaying = true)
        }
    }

    /**
     * 开始轮询播放进度
     */
    private fun startPositionUpdates() {
        // Cancelling first ensures at most one poller runs.
        stopPositionUpdates()
        positionUpdateJob = viewModelScope.launch {
            // Every 250 ms the position is written rounded up to seconds. With no player the loop
            // just waits.
            while (isActive) {
                mediaPlayer?.let { player ->
                    _uiState.value = _uiState.value.copy(
                        currentPosition = durationToSeconds(player.currentPosition)
                    )
                }
                delay(250)
            }
        }
    }

    /**
     * 停止轮询播放进度
     */
    private fun stopPositionUpdates() {
        positionUpdateJob?.cancel()
        positionUpdateJob = null
    }

    /**
     * 跳转到指定位置
     */
    fun seekTo(position: Int) {
        // position is in whole seconds, the same unit as playbackDuration and segment start times.
        val filePath = _uiState.value.recordingFile?.filePath?.takeUnless { it.isBlank() } ?: return
        // A seek before any playback creates the player. This also sets playbackDuration, which
        // the clamp below needs.
        val player = mediaPlayer ?: run {
            if (!initializeMediaPlayer(filePath)) return
            mediaPlayer ?: return
        }
        // For example, -5 becomes 0 and 500 on a 62 s file becomes 62. Seeking alone does not
        // start playback.
        val targetPosition = position.coerceIn(0, _uiState.value.playbackDuration)

        seekPlayerTo(player, targetPosition)
        _uiState.value = _uiState.value.copy(currentPosition = targetPosition)
    }

    /**
     * 跳转到转写段落位置并播放
     */
    fun seekToSegment(segment: TranscriptionSegment) {
        // Always ends in playing state from the segment's start, whatever the play state was
        // before.
        val filePath = _uiState.value.recordingFile?.filePath ?: return
        if (mediaPlayer == null) {
            if (!initializeMediaPlayer(filePath)) return
        }
        seekTo(segment.startTime)
        mediaPlayer?.start()
        startPositionUpdates()
        _uiState.value = _uiState.value.copy(isPlaying = true)
    }

    /**
     * 切换播放速度
     */
    fun cyclePlaybackSpeed() {
        // Speeds cycle 1.0 → 1.5 → 2.0 → 0.75 → 1.0. A speed not in the list gives index -1, which
        // wraps to 1.0.
        val speeds = listOf(1.0f, 1.5f, 2.0f, 0.75f)
        val currentIndex = speeds.indexOf(_uiState.value.playbackSpeed)
        val nextSpeed = speeds[(currentIndex + 1) % speeds.size]

        // 更新播放器速度
        mediaPlayer?.let {
            it.playbackParams = it.playbackParams.setSpeed(nextSpeed)
            // A non-zero speed starts the player, so a paused player is paused again.
            if (!_uiState.value.isPlaying) it.pause()
        } ?: return
        _uiState.value = _uiState.value.copy(playbackSpeed = nextSpeed)
    }

    /**
     * 触发转写（通过 WorkManager 异步执行）
     *
     * 转写任务不在 ViewModel 协程中执行，而是提交给 WorkManager。
     * 这意味着用户可以离开详情页，转写结果会通过 Flow 自动更新 UI。
     */
    fun transcribe(recordingContext: String? = null) {
        // Needs a loaded recording. The context is trimmed and becomes null when blank, and a
        // blank model also becomes null.
        val recording = _uiState.value.recordingFile ?: return
        val asrModel = _uiState.value.asrModel.takeUnless { it.isBlank() }
        val fileName = recording.fileName
        val taskContext = recordingContext?.trim()?.takeUnless { it.isBlank() }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isTranscribing = true)
            try {
                // prepareTranscription returns the id of the account that owns the recording; the
                // worker transcribes it for that owner.
                val ownerUserId = transcriptionRepository.prepareTranscription(recording.id, asrModel)

                // The worker runs outside this ViewModel, so leaving the screen does not stop it.
                // Its results arrive through the collectors started in loadRecording.
                TranscriptionWorker.enqueue(
                    context,
                    recording.id,
                    fileName,
                    taskContext,
                    _uiState.value.selectedHotwordTableId,
                    ownerUserId
                )

                // Android 13+ 首次转写时请求通知权限
                if (Build.VERSION.SDK_INT >= 33) {
                    // Only a true result emits, so the screen asks for the permission no more
                    // often than the stored preference allows.
                    val shouldRequest = devicePreferences.markNotificationPermissionRequestedIfNeeded()
                    if (shouldRequest) {
                        _notificationPermissionRequests.tryEmit(Unit)
                    }
                }

                // isTranscribing covers only preparation and enqueueing, not the transcription
                // itself.
                _uiState.value = _uiState.value.copy(
                    isTranscribing = false,
                    errorMessage = null
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isTranscribing = false,
                    errorMessage = e.message ?: "启动转写失败"
                )
            }
        }
    }

    /**
     * 触发总结（通过 ITranscriptionRepository）
     *
     * summarize 仅提交任务，
     * 最终总结结果通过详情页 Flow 监听自动刷新。
     */
    fun summarize() {
        val currentState = _uiState.value
        // Guards against double submission. Nothing happens while a request is in flight or while
        // the stored summary is already processing.
        if (currentState.recordingFile != null &&
            !currentState.isSummarizing &&
            currentState.recordingFile?.summaryStatus != SummaryStatus.PROCESSING
        ) {
            viewModelScope.launch {
                _uiState.value = _uiState.value.copy(
                    isSummarizing = true,
                    errorMessage = null
                )
                try {
                    // currentFileId matches the loaded recording once loadRecording has run. The
                    // resulting status change reaches the screen through the recording collector.
                    transcriptionRepository.summarize(
                        fileId = currentFileId
                    )

                    // 任务已提交，结果通过 Flow 刷新
                    _uiState.value = _uiState.value.copy(isSummarizing = false)
                } catch (e: Exception) {
                    _uiState.value = _uiState.value.copy(
                        isSummarizing = false,
                        errorMessage = e.message ?: "总结失败"
                    )
                }
            }
        }
    }

    /**
     * 更新转写段落内容（编辑）
     *
     * @param segment 更新后的段落
     */
    fun updateTranscriptionSegment(segment: TranscriptionSegment) {
        viewModelScope.launch {
            try {
                // No local state changes here. The segment collector shows the saved text once the
                // repository has written it.
                transcriptionRepository.updateSegment(segment)
                Log.d(TAG, "转写段落已更新: id=${segment.id}")
            } catch (e: Exception) {
                Log.e(TAG, "更新转写段落失败: ${e.message}")
                _uiState.value = _uiState.value.copy(
                    errorMessage = "保存失败: ${e.message}"
                )
            }
        }
    }

    /**
     * 批量更新发言者名称
     *
     * @param oldSpeaker 原发言者
     * @param newSpeaker 新发言者
     */
    fun batchUpdateSpeaker(oldSpeaker: String, newSpeaker: String) {
        viewModelScope.launch {
            try {
                // One repository call renames the speaker across all segments of the current
                // recording, and the segment collector then refreshes the list.
                transcriptionRepository.batchUpdateSpeaker(currentFileId, oldSpeaker, newSpeaker)
                Log.d(TAG, "发言者批量更新: $oldSpeaker → $newSpeaker")
            } catch (e: Exception) {
                Log.e(TAG, "更新发言者失败: ${e.message}")
                _uiState.value = _uiState.value.copy(
                    errorMessage = "保存失败: ${e.message}"
                )
            }
        }
    }

    /**
     * 更新单个转写段落发言者
     */
    fun updateSingleSpeaker(segment: TranscriptionSegment, newSpeaker: String) {
        viewModelScope.launch {
            // Only the speaker changes. Every other field of the segment is written back as
            // received.
            val updatedSegment = segment.copy(speaker = newSpeaker)
            transcriptionRepository.updateSegment(updatedSegment)
            Log.d(TAG, "单个发言者更新: ${segment.speaker} → $newSpeaker (id=${segment.id})")
        }
    }

    /**
     * 更新总结内容（编辑总结）
     *
     * @param content 编辑后的总结内容
     */
    fun updateSummary(content: String) {
        val recording = _uiState.value.recordingFile ?: return
        viewModelScope.launch {
            try {
                // The recording collector picks up the edited content, so the UI state is not
                // patched here.
                recordingRepository.updateSummary(recording.id, content)
                Log.d(TAG, "总结已更新: fileId=${recording.id}")
            } catch (e: Exception) {
                Log.e(TAG, "更新总结失败: ${e.message}")
                _uiState.value = _uiState.value.copy(
                    errorMessage = "保存失败: ${e.message}"
                )
            }
        }
    }

    fun updateTitle(title: String) {
        val recording = _uiState.value.recordingFile ?: return
        // Trimming happens before the check, so a title of only spaces is rejected with a message
        // and never saved.
        val normalizedTitle = title.trim()
        if (normalizedTitle.isBlank()) {
            _uiState.value = _uiState.value.copy(errorMessage = "标题不能为空")
            return
        }
        viewModelScope.launch {
            try {
                recordingRepository.updateTitle(recording.id, normalizedTitle)
            } catch (e: Exception) {
                Log.e(TAG, "更新标题失败: ${e.message}")
                _uiState.value = _uiState.value.copy(
                    errorMessage = "保存标题失败: ${e.message}"
                )
            }
        }
    }

    /**
     * 清除错误信息
     */
    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }

    /**
     * 释放 MediaPlayer 资源
     */
    private fun releaseMediaPlayer() {
        // The poller stops before release, so it cannot read from a released player.
        stopPositionUpdates()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * Rounds up to whole seconds: 1 ms → 1, 1000 → 1, 1001 → 2, and 0 or negative → 0. The Long
     * arithmetic keeps values near Int.MAX_VALUE from wrapping.
     */
    private fun durationToSeconds(durationMs: Int): Int {
        if (durationMs <= 0) return 0
        return ((durationMs + 999L) / 1000L).toInt()
    }

    private fun seekPlayerTo(player: MediaPlayer, positionSeconds: Int) {
        // Converts seconds to milliseconds and uses SEEK_CLOSEST, which lands on the requested
        // frame instead of the nearest sync frame.
        player.seekTo(positionSeconds * 1000L, MediaPlayer.SEEK_CLOSEST)
    }

    override fun onCleared() {
        super.onCleared()
        // Ends playback and polling when the ViewModel is destroyed.
        releaseMediaPlayer()
    }

    /**
     * 获取转写内容文本（用于系统分享面板）
     *
     * 格式：
     * ```
     * [1:23] 说话人A: 这是一段转写内容
     * [1:02:15] 说话人B: 这是另一段转写内容
     * ```
     */
    fun shareTranscription(): String {
        val segments = _uiState.value.transcriptionSegments
        if (segments.isEmpty()) return ""

        return buildString {
            for (segment in segments) {
                // startTime is in seconds. One line per segment: "[time] speaker: content".
                val timeStr = formatTimeSec(segment.startTime)
                appendLine("[$timeStr] ${segment.speaker}: ${segment.content}")
            }
        }
    }

    /**
     * 获取给 AI 总结的提示文本
     * 包含原始转写内容 + 已有总结（如有），供用户复制到 AI 应用
     */
    fun getTranscriptionForAISummary(): String {
        // Returns "" when nothing is loaded or there are no segments, so callers can treat blank
        // as nothing to copy.
        val recording = _uiState.value.recordingFile ?: return ""
        val segments = _uiState.value.transcriptionSegments
        if (segments.isEmpty()) return ""

        val sb = StringBuilder()

        sb.appendLine("请帮我总结以下会议内容：")
        sb.appendLine()

        // 附加转写内容
        for (segment in segments) {
            val timeStr = formatTimeSec(segment.startTime)
            sb.appendLine("[$timeStr] ${segment.speaker}: ${segment.content}")
        }

        // 如果有已有总结，附加供参考
        if (!recording.summaryContent.isNullOrBlank()) {
            sb.appendLine()
            sb.appendLine("--- 已有总结（供参考）---")
            // append rather than appendLine, so the result ends exactly with the stored summary
            // text.
            sb.append(recording.summaryContent)
        }

        return sb.toString()
    }

    /**
     * 获取已有总结文本（用于直接分享）
     */
    fun shareSummary(): String {
        val recording = _uiState.value.recordingFile ?: return ""
        // Blank summaries are returned as "", which the file-sharing path treats as nothing to
        // share.
        return recording.summaryContent?.takeIf { it.isNotBlank() } ?: ""
    }

    // ==================== FileProvider 文本文件分享 ====================

    /**
     * 分享转写内容为 Markdown 文件（Uri 方式）
     *
     * 通过 FileProvider 生成 content:// Uri，供系统分享使用。
     *
     * @return 转写文件 Uri，失败返回 null
     */
    fun shareTranscriptionAsFile(): Uri? {
        // Every failure path stores a message through shareFailure and returns null, so the caller
        // only needs a null check.
        val recording = _uiState.value.recordingFile ?: return shareFailure("录音信息尚未加载")
        val text = shareTranscription()
        if (text.isBlank()) {
            return shareFailure("暂无可分享的转写内容")
        }

        // The exporter's source id is built from the task id. A recording without one cannot be
        // exported, even if it has segments.
        val taskId = aigcTaskSourceId(recording)
            ?: return shareFailure("缺少转写任务标识，暂时无法分享")
        val exportContent = AigcMarkdownExporter.export(
            contentType = AigcContentType.TRANSCRIPTION,
            sourceId = taskId,
            title = "${recording.displayTitle} — 转写",
            body = text
        )
        // The name is derived from the recording's file name and the content type, so transcript
        // and summary exports get separate files.
        val fileName = AigcMarkdownExporter.fileName(recording.fileName, AigcContentType.TRANSCRIPTION)
        return createTempShareFile(exportContent, fileName)
    }

    /**
     * 分享总结内容为 Markdown 文件（Uri 方式）
     *
     * 与分享转写共用相同逻辑，输出独立文件名便于区分。
     *
     * @return 总结文件 Uri，失败返回 null
     */
    fun shareSummaryAsFile(): Uri? {
        val recording = _uiState.value.recordingFile ?: return shareFailure("录音信息尚未加载")
        val summary = shareSummary()
        if (summary.isBlank()) {
            return shareFailure("暂无可分享的总结内容")
        }

        val taskId = aigcTaskSourceId(recording)
            ?: return shareFailure("缺少转写任务标识，暂时无法分享")
        val exportContent = AigcMarkdownExporter.export(
            contentType = AigcContentType.SUMMARY,
            sourceId = taskId,
            title = "${recording.displayTitle} — 总结",
            body = summary
        )
        val fileName = AigcMarkdownExporter.fileName(recording.fileName, AigcContentType.SUMMARY)
        return createTempShareFile(exportContent, fileName)
    }

    /**
     * 将内容写入缓存目录 share/ 下的临时文件并生成 FileProvider Uri。
     */
    private fun createTempShareFile(content: String, fileName: String): Uri? {
        // Writes into cache/share, overwriting any file of the same name from an earlier share.
        // getUriForFile throws when the file lies outside the provider's configured paths, and
        // that case lands in the catch like a write error.
        return try {
            val cacheDir = File(context.cacheDir, "share")
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }
            val file = File(cacheDir, fileName)
            file.writeText(content, Charsets.UTF_8)
            // The authority is the package name plus ".fileprovider", and it must match the
            // provider that serves these files.
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
        } catch (e: Exception) {
            Log.e(TAG, "创建临时分享文件失败: ${e.message}")
            shareFailure("创建分享文件失败，请重试")
        }
    }

    /**
     * For example, task 42 gives "task-42". No task id gives null, which the callers report as an
     * error.
     */
    private fun aigcTaskSourceId(recording: com.telvovex.app.domain.model.RecordingFile): String? {
        val taskId = recording.transcribeTaskId ?: return null
        return "task-$taskId"
    }

    /**
     * Sends share errors to the screen's error message. Its Uri? type lets it be used directly in
     * return and elvis expressions.
     */
    private fun shareFailure(message: String): Uri? {
        _uiState.value = _uiState.value.copy(errorMessage = message)
        return null
    }

    /**
     * 分享原始录音音频文件（Uri 方式）
     *
     * 有标题时将录音文件拷贝到缓存分享目录，再通过 FileProvider 生成 Uri。
     *
     * 使用原始文件名（如有标题则用标题替换，保留扩展名）作为分享文件名。
     *
     * @return 录音文件 Uri，失败返回 null
     */
    suspend fun shareRecordingAsFile(): Uri? = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher because the copy below may handle a large audio file.
        val recording = _uiState.value.recordingFile ?: return@withContext shareFailure("录音信息尚未加载")
        val filePath = recording.filePath ?: return@withContext shareFailure("录音文件不存在")
        if (filePath.isBlank()) return@withContext shareFailure("录音文件不存在")
        val file = File(filePath)
        if (!file.exists()) {
            return@withContext shareFailure("录音文件不存在")
        }

        val customTitle = recording.title?.trim()?.takeIf { it.isNotBlank() }
        // Without a title, the original file is shared in place under its own name, with no copy.
        if (customTitle == null) {
            return@withContext fileProviderUri(file)
        }

        // 使用自定义标题作为分享文件名，保留原扩展名
        val safeTitle = customTitle
            .replace(Regex("[\\\\/]"), "_")
            .replace(Regex("[:*]"), "-")
            .replace(Regex("[?\"<>|]"), "")
        if (safeTitle.isBlank()) {
            return@withContext fileProviderUri(file)
        }

        val extension = file.extension
        // For example, "Q1- plan_notes" with extension m4a gives "Q1- plan_notes.m4a". A file
        // without an extension gives the bare title.
        val shareFileName = if (extension.isNotBlank()) "$safeTitle.$extension" else safeTitle

        try {
            val shareDir = File(context.cacheDir, "share")
            if (!shareDir.exists()) {
                shareDir.mkdirs()
            }
            val shareFile = File(shareDir, shareFileName)
            // overwrite lets repeated shares with the same title replace the earlier copy instead
            // of throwing.
            file.copyTo(shareFile, overwrite = true)
            fileProviderUri(shareFile)
        } catch (e: Exception) {
            Log.e(TAG, "创建录音分享文件失败: ${e.message}")
            shareFailure("创建分享文件失败，请重试")
        }
    }

    private fun fileProviderUri(file: File): Uri {
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
    }

    /**
     * Splits seconds into hours, minutes and seconds. Hours appear only when non-zero, and the
     * leading field is unpadded: 83 → "1:23", 3735 → "1:02:15".
     */
    private fun formatTimeSec(seconds: Int): String {
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s)
        else "%d:%02d".format(m, s)
    }
}
