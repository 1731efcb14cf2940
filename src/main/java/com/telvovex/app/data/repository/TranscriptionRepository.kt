/*
 * Runs transcription-related work only under the signed-in backend account and the local
 * recording's ownership. withCurrentAccount resolves the session and runs a block under a
 * BackendAccountContext, reusing an enclosing context only while it still matches the session user
 * and the client's account generation. withRecordingAccount builds on it: it loads the recording,
 * may claim an identityless one or check a legacy one, and then refuses access unless ownership
 * allows it. The concurrent maps and sets hold shared per-recording state for summaries and
 * uploads. clearUploadCheckpoint must run inside that account context, since it reads the user id
 * from it.
 */
package com.telvovex.app.data.repository

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telvovex.app.R
import com.telvovex.app.data.backend.BackendAccountChangedException
import com.telvovex.app.data.backend.BackendAccountContext
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.backend.BackendApiException
import com.telvovex.app.data.backend.BackendCompleteUploadRequest
import com.telvovex.app.data.backend.BackendCreateHotwordTableRequest
import com.telvovex.app.data.backend.BackendCreateTaskRequest
import com.telvovex.app.data.backend.BackendHotWord
import com.telvovex.app.data.backend.BackendHotwordTable
import com.telvovex.app.data.backend.BackendPrepareUploadRequest
import com.telvovex.app.data.backend.BackendRegenerateSummaryRequest
import com.telvovex.app.data.backend.BackendSummaryTemplate
import com.telvovex.app.data.backend.BackendSummaryTemplateUpdateRequest
import com.telvovex.app.data.backend.BackendTaskParser
import com.telvovex.app.data.backend.BackendTaskResponse
import com.telvovex.app.data.backend.BackendUploadCredential
import com.telvovex.app.data.backend.Sha256Utils
import com.telvovex.app.data.local.datastore.DevicePreferences
import com.telvovex.app.data.local.db.dao.DeviceInfoDao
import com.telvovex.app.data.local.db.dao.PairedDeviceDao
import com.telvovex.app.data.local.db.dao.RecordingFilesDao
import com.telvovex.app.data.local.db.dao.TranscriptionSegmentsDao
import com.telvovex.app.data.local.db.entity.RecordingFileEntity
import com.telvovex.app.data.local.db.entity.TranscriptionSegmentEntity
import com.telvovex.app.data.network.AsrConfig
import com.telvovex.app.data.network.AsrService
import com.telvovex.app.data.network.FileUploadCheckpointStore
import com.telvovex.app.data.network.HotWordService
import com.telvovex.app.data.network.HotWordVocabulary
import com.telvovex.app.data.network.OssMultipartUploader
import com.telvovex.app.data.network.OssUploadService
import com.telvovex.app.data.network.SpeakerCountOption
import com.telvovex.app.data.network.TranscribeDetail
import com.telvovex.app.data.network.TranscribeResult
import com.telvovex.app.data.network.VolcEngineAsrService
import com.telvovex.app.data.utils.NetworkUtils
import com.telvovex.app.data.worker.RecordingUploadWorker
import com.telvovex.app.domain.model.PromptTemplate
import com.telvovex.app.domain.model.TemplateType
import com.telvovex.app.domain.model.TranscriptionSegment
import com.telvovex.app.domain.model.TranscriptionStatus
import com.telvovex.app.domain.model.UploadStatus
import com.telvovex.app.domain.repository.ITranscriptionRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Defaults for autoUploadRecording, passed unchanged down to doAutoUploadRecording: a 30 s first
 * wait, up to 10 retries and 3 s between retries.
 */
const val DEFAULT_INITIAL_DELAY_MS = 30_000L

const val DEFAULT_MAX_RETRIES = 10

const val DEFAULT_RETRY_DELAY_MS = 3_000L

@Singleton
open class TranscriptionRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val transcriptionSegmentsDao: TranscriptionSegmentsDao,
    internal val recordingFilesDao: RecordingFilesDao,
    private val pairedDeviceDao: PairedDeviceDao,
    private val deviceInfoDao: DeviceInfoDao,
    internal val backendApiClient: BackendApiClient,
    private val ossUploadService: OssUploadService,
    private val asrService: AsrService,
    internal val devicePreferences: DevicePreferences,
    private val networkUtils: NetworkUtils
) : ITranscriptionRepository {
    companion object {
        private const val TAG = "TranscriptionRepo"
        /**
         * 500 × 1024 × 1024 = 524,288,000 bytes.
         */
        private const val MAX_UPLOAD_BYTES = 500L * 1024 * 1024
        private const val STATUS_PROCESSING = "processing"
        private const val STATUS_COMPLETED = "completed"
        private const val STATUS_FAILED = "failed"
        private const val MAX_SUMMARY_ATTEMPTS = 3
        private const val SUMMARY_RETRY_DELAY_MS = 1_000L
        private const val MAX_SYNC_BYTES = 500L * 1024L * 1024L
        /**
         * With 40 attempts and a 30 000 ms pause after each one, the poll gives up after roughly
         * 40 × 30 s = 20 minutes plus request time.
         */
        private const val SUMMARY_POLL_INTERVAL_MS = 30_000L
        private const val SUMMARY_MAX_ATTEMPTS = 40
        /**
         * Template id that getTemplateRawName maps to "comprehensive_meeting"; ids 1 to 3 appear
         * only as literals there.
         */
        private const val SUMMARY_TEMPLATE_COMPREHENSIVE_MEETING = 4L

        /**
         * Internal, so other classes in the module can read and write the same preference entry.
         */
        internal val KEY_SUMMARIZE_TEMPLATE = stringPreferencesKey("summarize_template")
        // DataStore存储的总结模型名称
        private val KEY_SUMMARY_MODEL = stringPreferencesKey("summary_model")
        private val KEY_PROMPT_TEMPLATES = stringPreferencesKey("prompt_templates")
        private val KEY_ASR_MODEL = stringPreferencesKey("asr_model")
        private val KEY_ASR_LANGUAGE = stringPreferencesKey("asr_language")
        // 说话人数配置
        private val KEY_SPEAKER_COUNT = stringPreferencesKey("speaker_count")
        private val KEY_HOT_WORD_VOCABULARY = stringPreferencesKey("hot_word_vocabulary")
        // 热词词汇表列表
        internal val KEY_HOT_WORD_VOCABULARIES = stringPreferencesKey("hot_word_vocabularies")

        // 默认提示词模板
        private val DEFAULT_TEMPLATES = listOf(
            PromptTemplate(id = 1, name = "会议", content = ""),
            PromptTemplate(id = 2, name = "访谈", content = ""),
            PromptTemplate(id = 3, name = "讨论摘要", content = ""),
            PromptTemplate(id = 4, name = "会议全面总结专家", content = "")
        )

        // 下一个可分配的模板 id
        private var nextId = 5L
        /**
         * One Gson instance is shared by every repository instance through the companion.
         */
        private val gson = Gson()
    }

    private val hotWordService = HotWordService.getInstance()
    private val volcEngineAsrService = VolcEngineAsrService.getInstance()

    internal val backendTaskSyncMutex = Mutex()
    /**
     * Concurrent maps and sets let coroutines on different threads update per-id entries without
     * an outer lock.
     */
    internal val summaryEpochs = ConcurrentHashMap<Long, Long>()
    /**
     * Holds one Mutex per id, so work on different ids does not serialize.
     */
    internal val summaryLocks = ConcurrentHashMap<Long, Mutex>()
    internal val activeSummaryGenerations = ConcurrentHashMap.newKeySet<Long>()
    internal val uploadLocks = ConcurrentHashMap<Long, Mutex>()
    /**
     * Lazy, so noBackupFilesDir is first read on use; requireNotNull throws if it is null.
     * Checkpoints sit in the no-backup directory, which Android leaves out of auto backup.
     */
    private val uploadCheckpointStore by lazy {
        FileUploadCheckpointStore(File(requireNotNull(context.noBackupFilesDir), "oss_uploads"))
    }
    /**
     * Built on the same checkpoint store that clearUploadCheckpoint deletes from, so both see the
     * same records.
     */
    private val multipartUploader by lazy {
        OssMultipartUploader(ossUploadService.multipartTransport(), uploadCheckpointStore)
    }
    private val uploadingFileIds = ConcurrentHashMap.newKeySet<Long>()

    private suspend fun clearUploadCheckpoint(localFileId: Long, file: File) {
        // Files of 8 MiB (8,388,608 bytes) or less return at once. For example, a 5 MiB file skips
        // the delete and a 9 MiB file runs it.
        if (file.length() <= 8L * 1024 * 1024) return
        // The !! throws if this is called outside withCurrentAccount, which is what installs the
        // context.
        val accountUserId = coroutineContext[BackendAccountContext.Key]!!.userId
        try {
            uploadCheckpointStore.delete(accountUserId, localFileId)
        } catch (error: IOException) {
            Log.w(TAG, "云端已确认，上传检查点清理将在下次恢复时重试")
        }
    }

    private suspend fun <T> withCurrentAccount(block: suspend () -> T): T {
        // With no session, nothing runs and an IllegalStateException is thrown.
        val session = backendApiClient.currentSession()
            ?: throw IllegalStateException("请先登录账号")
        // Nested calls inherit the outer context; a top-level call builds one from the session and
        // the current generation.
        val parent = coroutineContext[BackendAccountContext.Key]
            ?: BackendAccountContext(session.userId, backendApiClient.accountGeneration)
        // A context captured before a sign-out or account switch is rejected. For example, a
        // parent built at generation 3 fails once the client reports 4, even for the same user.
        if (parent.userId != session.userId ||
            parent.generation != backendApiClient.accountGeneration) {
            throw BackendAccountChangedException()
        }
        // Installs the context so nested helpers read the same user id and generation.
        return withContext(parent) { block() }
    }

    private suspend fun <T> withRecordingAccount(
        localFileId: Long,
        claimOrphan: Boolean,
        recoverPreSessionLegacy: Boolean = false,
        block: suspend () -> T
    ): T = withCurrentAccount {
        // Safe here because withCurrentAccount has just installed the context.
        val userId = coroutineContext[BackendAccountContext.Key]!!.userId
        var recording = recordingFilesDao.getRecordingById(localFileId).first()
            ?: throw IllegalStateException("录音文件不存在")
        // A recording counts as unclaimed only when owner, backend file id, task id and request id
        // are all null.
        val identityless = recording.ownerUserId == null &&
            recording.backendFileId == null &&
            recording.transcribeTaskId == null &&
            recording.transcriptionRequestId == null
        // After claiming, the row is re-read so the access check below sees the new owner.
        if (claimOrphan && identityless) {
            recordingFilesDao.claimLocalOwner(localFileId, userId)
            recording = recordingFilesDao.getRecordingById(localFileId).first()
                ?: throw IllegalStateException("录音文件不存在")
        }
        // 归属为 -1 的旧录音需先校验归属
        if (recoverPreSessionLegacy && recording.ownerUserId == -1L) {
            verifyLegacyOwnership(recording, userId)
            recording = recordingFilesDao.getRecordingById(localFileId).first()
                ?: throw IllegalStateException("录音文件不存在")
        }
        // This final gate applies on every path, including after a claim or legacy check. block
        // runs only when it passes.
        if (!RecordingOwnership.canAccess(recording.ownerUserId, userId)) {
            throw IllegalStateException(
                "录音云端归属尚未确认或属于其他账号，请使用原账号；本地录音已保留"
            )
        }
        block()
    }

    /*
     * Runs transcription for local recordings under a backend account. freezeTranscriptionModel
     * saves the model on the recording, so later attempts reuse it instead of picking a new one.
     * verifyLegacyOwnership claims a recording for an owner only after the backend confirms that the
     * recording's file and task are already known to the current account.
     */
    /**
     * With no backendFileId, the claim is allowed only if no task or request id was ever recorded.
     * With an id, the local file is hashed and sent to prepareUpload.
     */
    private suspend fun verifyLegacyOwnership(recording: RecordingFileEntity, owner: Long) {
        val fileId = recording.backendFileId
        if (fileId == null) {
            check(recording.transcribeTaskId == null && recording.transcriptionRequestId == null) {
                "录音归属尚未确认"
            }
        } else {
            val file = recording.filePath?.let(::File)?.takeIf { it.isFile }
                ?: error("本地录音不存在")
            val sha256 = Sha256Utils.fileSha256(file)
            val response = backendApiClient.prepareUpload(
                BackendPrepareUploadRequest(
                    fileName = file.name,
                    fileSize = file.length(),
                    sha256 = sha256,
                    duration = recording.duration,
                    audioFormat = resolveAudioFormat(recording.audioFormat, file)
                )
            )
            // The backend must report needUpload false and the same file id. For example, stored
            // id 42 passes only if the response also says 42.
            check(!response.needUpload && response.fileId == fileId) { "录音属于其他账号，请使用原账号" }
            recording.transcribeTaskId?.let { taskId ->
                val task = backendApiClient.getTranscribeTask(taskId)
                // An existing transcribe task must point at the same backend file and hash as the
                // local file.
                check(task.recordingFileId == fileId && task.sha256 == sha256) { "转写任务归属尚未确认" }
            }
        }
        // Reached only when every check passed. In the first branch, backendFileId is null here.
        recordingFilesDao.claimVerifiedLegacyOwner(id = recording.id, owner = owner, backendFileId = fileId)
    }

    /**
     * Order of sources: the model already stored on the recording, then the existing task's model,
     * then selectedModel or the default from getAsrModel. If a request id exists but no model was
     * stored, it fails instead of guessing a model.
     */
    internal suspend fun freezeTranscriptionModel(fileId: Long, selectedModel: String? = null): String {
        val recording = recordingFilesDao.getRecordingById(fileId).first() ?: error("录音不存在")
        recording.transcriptionAsrModel?.takeIf(String::isNotBlank)?.let { return it }
        val model = when {
            recording.transcribeTaskId != null -> {
                val task = backendApiClient.getTranscribeTask(recording.transcribeTaskId)
                task.asrModel?.takeIf(String::isNotBlank) ?: error("无法确认原转写模型，请刷新原任务后重试")
            }
            !recording.transcriptionRequestId.isNullOrBlank() -> error("原转写模型未保存，请先核查原任务，勿重复提交")
            selectedModel.isNullOrBlank() -> getAsrModel()
            else -> selectedModel
        }
        check(model.isNotBlank()) { "请选择转写模型" }
        // The coroutine context must carry BackendAccountContext, or the !! throws. The value is
        // read back after saving, so the caller gets what the database actually holds.
        recordingFilesDao.captureTranscriptionModel(fileId, coroutineContext[BackendAccountContext]!!.userId, model)
        return recordingFilesDao.getRecordingById(fileId).first()?.transcriptionAsrModel
            ?.takeIf(String::isNotBlank) ?: error("转写模型保存失败，请重试")
    }

    suspend fun transcribeForOwner(
        fileId: Long,
        owner: Long,
        recordingContext: String?,
        userHotwordTableId: Long?
    ) {
        // The current session's user is checked against owner before any work, so an account
        // switch stops the job.
        check(RecordingOwnership.canAccess(owner, backendApiClient.currentSession()?.userId)) {
            "账号已切换，任务已停止"
        }
        withRecordingAccount(fileId, claimOrphan = false) {
            transcribe(fileId, recordingContext, userHotwordTableId)
        }
    }

    /*
     * Checks whether a recording may be uploaded, transcribed or summarized, then runs that work
     * inside withRecordingAccount. The auto-upload entry points need a signed-in session, an existing
     * row and an owner the current user can access. When a check fails they return false instead of
     * throwing. autoUploadRecording also holds a per-file Mutex and marks the id in a set while it
     * works, so only one caller uploads a given file at a time. uploadRecordingForOwner instead throws
     * when the session user is not the expected owner.
     */
    suspend fun enqueueAutoUpload(fileId: Long, delayMs: Long = DEFAULT_INITIAL_DELAY_MS): Boolean {
        // The auto-upload setting is read once per call, and when it is off nothing is queued.
        if (!devicePreferences.autoUploadEnabled.first()) return false
        // A missing session or user id ends the call with false, not with an exception.
        val currentUserId = backendApiClient.currentSession()?.userId ?: return false
        // 彩蛋演示数据跳过 backend 自动上传
        val entity = recordingFilesDao.getRecordingById(fileId).first()
        // Skips a missing row, the bundled demo file and rows owned by an account the current user
        // cannot access. A null owner passes this check.
        if (entity == null || entity.fileName == "demo_recording.wav" ||
            entity.ownerUserId.let { it != null && !RecordingOwnership.canAccess(it, currentUserId) }
        ) return false
        return try {
            withRecordingAccount(fileId, claimOrphan = true) {
                executeEnqueueAutoUpload(currentUserId, fileId, delayMs)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("TranscriptionRepo", "上传任务暂未加入后台队列，下次进入时重试: fileId=$fileId")
            false
        }
    }

    /**
     * Queues the background upload of one recording for its owner; the mobile-data setting decides
     * whether a metered network may carry it.
     */
    private suspend fun executeEnqueueAutoUpload(owner: Long, fileId: Long, delayMs: Long): Boolean {
        RecordingUploadWorker.enqueue(context, owner, fileId, devicePreferences.mobileNetworkUploadEnabled.first(), delayMs)
        return true
    }

    suspend fun uploadRecordingForOwner(fileId: Long, owner: Long): Boolean {
        val currentUserId = backendApiClient.currentSession()?.userId
        // A null session also throws here, because null never equals owner.
        if (currentUserId != owner) throw BackendAccountChangedException()
        return withRecordingAccount(fileId, claimOrphan = false) { uploadRecordingForOwnerLocked(fileId) }
    }

    override suspend fun startManualTranscribe(
        fileId: Long,
        recordingContext: String?,
        userHotwordTableId: Long?,
        selectedAsrModel: String?
    ): Long = withRecordingAccount(fileId, claimOrphan = true, recoverPreSessionLegacy = true) {
        startManualTranscribeAction(fileId, selectedAsrModel, recordingContext, userHotwordTableId).invoke()
    }

    suspend fun autoUploadRecording(
        fileId: Long,
        initialDelayMs: Long = DEFAULT_INITIAL_DELAY_MS,
        maxRetries: Int = DEFAULT_MAX_RETRIES,
        retryDelayMs: Long = DEFAULT_RETRY_DELAY_MS,
        skipInitialDelay: Boolean = false
    ): Boolean {
        val currentUserId = backendApiClient.currentSession()?.userId ?: return false
        val entity = recordingFilesDao.getRecordingById(fileId).first() ?: return false
        // The demo file is skipped only when the first delay applies; with skipInitialDelay true
        // it is uploaded like any other file.
        if (!skipInitialDelay && entity.fileName == "demo_recording.wav") return false
        if (entity.ownerUserId != null && !RecordingOwnership.canAccess(entity.ownerUserId, currentUserId)) return false
        return withRecordingAccount(fileId, claimOrphan = true) {
            autoUploadRecordingImpl(fileId, initialDelayMs, maxRetries, retryDelayMs, skipInitialDelay)
        }
    }

    @Suppress("CyclomaticComplexMethod", "NestedBlockDepth")
    private suspend fun autoUploadRecordingImpl(
        fileId: Long,
        initialDelayMs: Long = DEFAULT_INITIAL_DELAY_MS,
        maxRetries: Int = DEFAULT_MAX_RETRIES,
        retryDelayMs: Long = DEFAULT_RETRY_DELAY_MS,
        skipInitialDelay: Boolean = false
    ): Boolean {
        // getOrPut on a ConcurrentHashMap inserts atomically, so concurrent callers for the same
        // id share one Mutex.
        val mutex = uploadLocks.getOrPut(fileId) { Mutex() }

        return mutex.withLock {
            // Inside the lock, add fails only if the id is still marked as in flight. The call
            // then returns false instead of uploading twice.
            if (!uploadingFileIds.add(fileId)) {
                Log.d("TranscriptionRepo", "该文件正在上传中，跳过重复上传: fileId=$fileId")
                // This non-local return leaves the inline withLock, which still releases the
                // mutex.
                return false
            }

            try {
                doAutoUploadRecording(fileId, initialDelayMs, maxRetries, retryDelayMs, skipInitialDelay)
            } finally {
                // The mark is cleared in finally, so a failed or cancelled upload does not block
                // the next attempt.
                uploadingFileIds.remove(fileId)
            }
        }
    }

    override suspend fun transcribe(
        fileId: Long,
        recordingContext: String?,
        userHotwordTableId: Long?
    ) {
        withRecordingAccount(fileId, claimOrphan = true) { transcribeLocked(fileId, recordingContext, userHotwordTableId) }
    }

    override suspend fun summarize(fileId: Long) {
        withRecordingAccount(fileId, claimOrphan = false, recoverPreSessionLegacy = true) {
            summarizeGuarded(fileId)
        }
    }

    /*
     * Runs one recording's automatic upload to the backend, from the settings and connectivity checks
     * through the upload to recording the result. An optional initial wait comes first, then network
     * polling; the mobile-data preference is honoured before the database row and local file are
     * loaded. The upload hashes the file with SHA-256 and asks the backend to prepare. Bytes go to OSS
     * and completeUpload is called only when the backend says needUpload. The stored status moves to
     * UPLOADING before any request, then to UPLOADED or a failure, with cancellation handled
     * separately. Progress text is emitted on asrProgressFlow paired with fileId.
     */
    // ========== 自动上传 ==========

    // Checks settings and network, then prepares, uploads and confirms one recording.
    internal suspend fun doAutoUploadRecording(fileId: Long, initialDelayMs: Long, maxRetries: Int, retryDelayMs: Long, skipInitialDelay: Boolean = false, propagateFailure: Boolean = false): Boolean {
        Log.d("TranscriptionRepo", "检查自动上传: fileId=$fileId, skipInitialDelay=$skipInitialDelay")

        // 立即上传时先清除进程级网络绑定
        if (skipInitialDelay) {
            // Only the immediate path clears the process-wide binding, so the checks and requests
            // below run without whatever binding was set before.
            networkUtils.clearProcessNetworkBinding()
        }

        // 1. 检查自动上传是否启用
        val autoUploadEnabled = devicePreferences.autoUploadEnabled.first()
        // An immediate request (skipInitialDelay=true) goes ahead even when the auto-upload
        // preference is off; only the delayed path obeys that setting.
        if (!autoUploadEnabled && !skipInitialDelay) {
            Log.d("TranscriptionRepo", "自动上传未启用，跳过")
            return false
        }

        // 2. 初始等待
        // 对于立即上传（skipInitialDelay=true），跳过初始延迟
        if (!skipInitialDelay) {
            Log.d("TranscriptionRepo", "等待 ${initialDelayMs / 1000} 秒后开始上传...")
            asrProgressFlow.tryEmit(fileId to "等待网络恢复...")
            delay(initialDelayMs)
        } else {
            Log.d("TranscriptionRepo", "跳过初始延迟，立即开始上传")
        }

        // 3. 重试检查网络是否恢复
        var retryCount = 0
        var networkConnected = false

        // Each pass checks once and waits only between checks. With maxRetries=3 there are three
        // checks and two waits of retryDelayMs. With maxRetries of 0 or less the loop never runs
        // and the method returns false.
        for (attempt in 0 until maxRetries) {
            if (networkUtils.isNetworkConnected()) {
                networkConnected = true
                Log.d("TranscriptionRepo", "网络已就绪，第 ${attempt + 1} 次检查")
                break
            }

            if (attempt < maxRetries - 1) {
                retryCount++
                Log.d("TranscriptionRepo", "等待网络恢复... ($retryCount/$maxRetries)")
                asrProgressFlow.tryEmit(fileId to "等待网络恢复... ($retryCount/$maxRetries)")
                delay(retryDelayMs)
            }
        }

        if (!networkConnected) {
            Log.w("TranscriptionRepo", "网络未恢复，放弃上传")
            return false
        }

        // 4. 检查网络类型
        val isWifi = networkUtils.isWifiConnected()
        val allowMobileUpload = devicePreferences.mobileNetworkUploadEnabled.first()

        // Wi-Fi always passes; any other connected network also needs the mobile-upload
        // preference.
        if (!isWifi && !allowMobileUpload) {
            Log.d("TranscriptionRepo", "当前为移动网络且不允许移动网络上传，跳过")
            return false
        }

        // 5. 获取文件信息
        val entity = recordingFilesDao.getRecordingById(fileId).first()
        if (entity == null) {
            Log.e("TranscriptionRepo", "录音文件不存在: $fileId")
            return false
        }

        val filePath = entity.filePath
        if (filePath == null) {
            Log.e("TranscriptionRepo", "文件路径为空: $fileId")
            return false
        }

        val audioFile = File(filePath)
        if (!audioFile.exists()) {
            Log.e("TranscriptionRepo", "本地文件不存在: $filePath")
            return false
        }

        // 6. 检查是否已上传
        if (entity.uploadStatus == "UPLOADED" && entity.backendFileId != null) {
            Log.d("TranscriptionRepo", "文件已上传，跳过: fileId=$fileId, backendFileId=${entity.backendFileId}")
            clearUploadCheckpoint(fileId, audioFile)
            return true
        }

        // 7. 更新状态为上传中
        updateUploadStatus(fileId, UploadStatus.UPLOADING, null)

        return try {
            // 500 MiB
            if (audioFile.length() > 524_288_000L) {
                throw IllegalArgumentException("录音文件超过 500MiB，暂不支持同步")
            }
            // The same hash is sent to prepare, passed to the byte upload and repeated in
            // completeUpload, so the file must not change between these steps.
            val sha256 = Sha256Utils.fileSha256(audioFile)
            Log.d("TranscriptionRepo", "开始上传准备: fileName=${audioFile.name}, sha256=$sha256")
            val prepareResponse = backendApiClient.prepareUpload(
                BackendPrepareUploadRequest(
                    fileName = audioFile.name,
                    fileSize = audioFile.length(),
                    sha256 = sha256,
                    duration = entity.duration,
                    audioFormat = resolveAudioFormat(entity.audioFormat, audioFile)
                )
            )

            // When needUpload is false, no bytes are sent and completeUpload is skipped, yet the
            // prepared fileId is still stored as the backend id.
            val uploadedAudioUrl = if (prepareResponse.needUpload) {
                val credential = prepareResponse.credential
                    ?: throw IllegalStateException("未返回上传凭证")
                Log.d("TranscriptionRepo", "开始上传到 OSS: ossPath=${prepareResponse.ossPath}")
                val confirmedUrl = uploadFileWithTransientRetry(
                    fileId = fileId,
                    file = audioFile,
                    sha256 = sha256,
                    credential = credential,
                    progressLabel = "正在安全上传",
                    onProgress = { uploaded: Long, total: Long ->
                        if (total > 0) {
                            // Multiplying before dividing keeps whole-number precision. For
                            // example, 52,428,800 of 104,857,600 bytes gives 5,242,880,000 /
                            // 104,857,600 = 50%. The total>0 guard avoids division by zero.
                            asrProgressFlow.tryEmit(fileId to "正在安全上传 ${uploaded * 100 / total}%")
                        }
                    }
                )
                val completedAudioUrl = backendApiClient.completeUpload(
                    BackendCompleteUploadRequest(
                        fileId = prepareResponse.fileId,
                        sha256 = sha256,
                        fileSize = audioFile.length()
                    )
                ).audioUrl
                Log.d("TranscriptionRepo", "上传完成确认成功: fileId=${prepareResponse.fileId}")
                completedAudioUrl ?: confirmedUrl
            } else {
                Log.d("TranscriptionRepo", "文件已存在于云端，跳过上传: fileId=${prepareResponse.fileId}")
                prepareResponse.audioUrl
            }

            // 8. 更新上传状态为成功
            updateUploadStatus(
                fileId = fileId,
                uploadStatus = UploadStatus.UPLOADED,
                backendFileId = prepareResponse.fileId,
                backendSha256 = sha256,
                ossFileUrl = uploadedAudioUrl
            )

            // 保存云端 URL
            if (!uploadedAudioUrl.isNullOrBlank()) {
                saveOssFileUrl(fileId, uploadedAudioUrl)
            }

            // 清除本地上传检查点
            clearUploadCheckpoint(fileId, audioFile)

            Log.d("TranscriptionRepo", "自动上传成功: fileId=$fileId, backendFileId=${prepareResponse.fileId}")
            true

        } catch (e: CancellationException) {
            Log.w("TranscriptionRepo", "自动上传已中断: fileId=$fileId")
            withContext(NonCancellable) { interruptUploadFailure(fileId) }
            throw e
        } catch (e: Exception) {
            Log.e("TranscriptionRepo", "自动上传失败: ${e.message}", e)
            // A null message falls back to a generic retry prompt. With propagateFailure the
            // exception is rethrown after being recorded; otherwise the caller just gets false.
            updateUploadFailure(fileId, e.message ?: "上传失败，请重试")
            if (propagateFailure) throw e
            false
        }
    }

    /*
     * Uploads a recording's audio file to OSS with a backend-issued credential and records the result
     * in the recording's database row. Files over 8 MiB go to a multipart uploader that can ask the
     * backend for a fresh credential; smaller files get one direct upload, retried once on transient
     * network errors. The status helpers read the current row from the DAO flow's first emission and
     * write back a copy, so fields they are not given keep their stored values.
     */
    private suspend fun updateUploadStatus(
        fileId: Long,
        uploadStatus: UploadStatus,
        backendFileId: Long?,
        backendSha256: String? = null,
        ossFileUrl: String? = null
    ) {
        // A deleted recording makes this a silent no-op, so late status writes for it are dropped.
        val current = recordingFilesDao.getRecordingById(fileId).first() ?: return
        val clearError = uploadStatus == UploadStatus.UPLOADED && current.transcribeTaskId == null
        recordingFilesDao.updateRecording(
            current.copy(
                uploadStatus = uploadStatus.name,
                backendFileId = backendFileId ?: current.backendFileId,
                backendSha256 = backendSha256 ?: current.backendSha256,
                ossFileUrl = ossFileUrl ?: current.ossFileUrl,
                updatedAt = System.currentTimeMillis(),
                // 上传成功且尚无转写任务时清除转写错误，否则保留。
                transcriptionError = if (clearError) null else current.transcriptionError
            )
        )
    }

    /**
     * Sets the upload status to FAILED and stores the message as the transcription error. An
     * existing transcribe task keeps its transcription status.
     */
    internal suspend fun updateUploadFailure(fileId: Long, errorMessage: String?) {
        val current = recordingFilesDao.getRecordingById(fileId).first() ?: return
        recordingFilesDao.updateRecording(
            current.copy(
                uploadStatus = "FAILED",
                // 转写任务仍存在时不重置转写状态。
                transcriptionStatus = if (current.transcribeTaskId == null) {
                    "NONE"
                } else {
                    current.transcriptionStatus
                },
                transcriptionError = errorMessage,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    private suspend fun uploadFileWithTransientRetry(
        fileId: Long,
        file: File,
        sha256: String,
        credential: BackendUploadCredential,
        progressLabel: String,
        onProgress: (Long, Long) -> Unit
    ): String {
        // 小文件（≤8MB）直接单次上传；大文件走分片上传
        if (file.length() > 8_388_608L) {
            // The threshold is 8,388,608 bytes (8 MiB), so a file of 8,388,609 bytes goes
            // multipart. The user id is read from BackendAccountContext in the coroutine context,
            // so callers must run inside it. A credential refresh rereads the row for duration and
            // format and calls prepareUpload again with the same name, size and hash.
            return multipartUploader.upload(
                owner = coroutineContext[BackendAccountContext.Key]!!.userId,
                fileId = fileId,
                file = file,
                sha256 = sha256,
                initialCredential = credential,
                renew = {
                    val current = recordingFilesDao.getRecordingById(fileId).first() ?: error("录音已删除")
                    backendApiClient.prepareUpload(
                        BackendPrepareUploadRequest(
                            fileName = file.name,
                            fileSize = file.length(),
                            sha256 = sha256,
                            duration = current.duration,
                            audioFormat = resolveAudioFormat(current.audioFormat, file)
                        )
                    ).credential ?: error("上传凭证无法更新")
                },
                onProgress = onProgress
            )
        }
        // 小文件单次上传，网络中断时自动重试一次
        repeat(2) { attemptIndex ->
            try {
                // The first successful attempt returns the string from uploadFileWithCredential
                // directly.
                return ossUploadService.uploadFileWithCredential(
                    file = file,
                    credential = credential,
                    onProgress = onProgress
                )
            } catch (error: IOException) {
                // A transient failure on attempt 0 is retried. Non-transient errors, and any error
                // on attempt 1, are rethrown, so the upload runs at most twice.
                if (attemptIndex == 1 || !isTransientUploadError(error)) {
                    throw error
                }
                Log.w("TranscriptionRepo", "OSS上传网络中断，自动重试: fileId=$fileId, error=${error.message}")
                asrProgressFlow.tryEmit(fileId to "$progressLabel 网络中断，正在自动重试...")
                // Before the retry, the process network binding is cleared and the code waits one
                // second.
                networkUtils.clearProcessNetworkBinding()
                delay(1_000L)
            }
        }
        // The loop always returns or throws on its second attempt, so this line is reached only if
        // that stops holding.
        error("上传重试状态异常")
    }

    /**
     * A null message counts as empty, and matching ignores case. The upload-failure prefix counts
     * as transient only with a 5xx code: "上传失败: 503" matches, while "上传失败: 403" does not.
     */
    private fun isTransientUploadError(error: IOException): Boolean {
        val message = error.message.orEmpty().lowercase()
        return message.contains("connection") ||
            message.contains("timeout") ||
            message.contains("timed out") ||
            message.contains("reset") ||
            message.contains("broken pipe") ||
            message.contains("unexpected end") ||
            Regex(".*上传失败:\\s*5\\d\\d.*").matches(message)
    }

    /*
     * Loads a recording row by id and starts transcription only once that row has an UPLOADED status
     * and a backend file id, uploading and re-reading it first when either is missing; the returned
     * Long comes from startManualTranscribeWithUploadedFile.
     */
    /**
     * Starts a manual transcription. A recording that is not yet on the backend
     * is uploaded first and then reloaded before transcription starts.
     */
    suspend fun startManualTranscribeImpl(
        fileId: Long,
        recordingContext: String?,
        userHotwordTableId: Long?
    ): Long {
        Log.d("TranscriptionRepo", "开始手动转写: fileId=$fileId")

        // Only the first emission of the DAO flow is read; a missing row throws
        // IllegalStateException.
        val recording = recordingFilesDao.getRecordingById(fileId).first()
            ?: throw IllegalStateException("录音文件不存在: $fileId")

        // A row marked UPLOADED but with a null backendFileId still goes through upload.
        if (recording.uploadStatus != "UPLOADED" || recording.backendFileId == null) {
            Log.d("TranscriptionRepo", "文件未上传，开始自动上传: fileId=$fileId")
            asrProgressFlow.tryEmit(fileId to "正在安全上传文件...")

            // A false result throws before any transcription starts.
            val uploadSuccess = autoUploadRecording(fileId = fileId, skipInitialDelay = true)
            if (!uploadSuccess) {
                throw IllegalStateException("文件同步失败，请检查网络后重试")
            }

            // Re-read because the row above still holds the pre-upload status and backend id.
            val updatedRecording = recordingFilesDao.getRecordingById(fileId).first()
                ?: throw IllegalStateException("上传后文件不存在: $fileId")

            // Both checks must now pass; a successful upload that left the row unchanged still
            // fails.
            if (updatedRecording.uploadStatus == "UPLOADED" && updatedRecording.backendFileId != null) {
                return startManualTranscribeWithUploadedFile(updatedRecording, recordingContext, userHotwordTableId)
            } else {
                throw IllegalStateException("文件上传状态异常，请重试")
            }
        }

        // Already-uploaded rows skip the upload and the re-read.
        return startManualTranscribeWithUploadedFile(recording, recordingContext, userHotwordTableId)
    }

    /*
     * Starts a manual transcription for a recording whose audio is already on the backend, keeping the
     * recording row's status in step with a backend create-task call. It needs the backend file id,
     * SHA-256 and local path, and throws before any write if one is missing. If a task is already
     * processing, it syncs that task and returns its id instead of submitting again. Otherwise it
     * marks the row processing with a request id, submits the task, and then stores the returned task
     * id. Failures split into uncertain submissions, which are marked pending and rethrown as
     * BackendSubmissionUncertainException, and everything else, which is marked FAILED.
     */
    /**
     * 直接使用已上传的后端文件启动手动转写
     */
    private suspend fun startManualTranscribeWithUploadedFile(
        recording: RecordingFileEntity,
        recordingContext: String?,
        userHotwordTableId: Long?
    ): Long {
        val fileId = recording.id

        val backendFileId = recording.backendFileId
            ?: throw IllegalStateException("后台文件 ID 为空")
        val backendSha256 = recording.backendSha256
            ?: throw IllegalStateException("文件 SHA256 为空，无法转写")
        val filePath = recording.filePath
            ?: throw IllegalStateException("文件路径为空: $fileId")
        val audioFile = File(filePath)

        val existingTaskId = recording.transcribeTaskId
        // The status check ignores case, so "PROCESSING" with task id 42 returns 42 without
        // creating a second task.
        if (existingTaskId != null &&
            recording.transcriptionStatus.equals("processing", ignoreCase = true)) {
            syncBackendTranscribeTask(existingTaskId)
            return existingTaskId
        }

        // Reuse the pending request id so a resubmission stays idempotent on the backend
        val requestId = if (
            recording.transcriptionStatus.equals("processing", ignoreCase = true) &&
            !recording.transcriptionRequestId.isNullOrBlank()
        ) {
            // Reached only for a processing row with no task id, for example one whose earlier
            // submission never returned an id.
            recording.transcriptionRequestId
        } else {
            UUID.randomUUID().toString()
        }
        // This is set true only after the request is built, so a failed DAO write or request build
        // is never treated as uncertain.
        var submissionAttempted = false

        try {
            // Persisting the request id before the network call lets a later retry reuse it
            // through the branch above.
            recordingFilesDao.updateRecording(
                recording.copy(
                    transcriptionStatus = "processing",
                    updatedAt = System.currentTimeMillis(),
                    transcribeTaskId = null,
                    transcriptionRequestId = requestId,
                    transcriptionError = null
                )
            )

            val audioFormat = recording.audioFormat
            val transcriptionModel = freezeTranscriptionModel(fileId)

            val createRequest = buildCreateTaskRequest(
                requestId,
                backendFileId,
                backendSha256,
                audioFile,
                recording.duration,
                audioFormat,
                transcriptionModel,
                recordingContext,
                userHotwordTableId
            )
            submissionAttempted = true

            val response = backendApiClient.createTranscribeTask(createRequest)

            Log.d("TranscriptionRepo", "转写任务创建成功: backendTaskId=${response.id}")

            // The status stays "processing", and the row now records the backend task id.
            updateRecordingStatusWithTaskId(
                fileId = fileId,
                status = "processing",
                content = null,
                taskId = response.id
            )

            return response.id

        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("TranscriptionRepo", "手动转写失败: ${e.message}", e)
            // Both conditions must hold; a rejected submission with a clear outcome still falls
            // through to FAILED.
            if (submissionAttempted && isBackendStateUncertain(e)) {
                updateSubmissionPending(
                    fileId = fileId,
                    message = e.message ?: "提交状态待确认"
                )
                throw BackendSubmissionUncertainException(
                    e.message ?: "提交状态待确认",
                    e
                )
            }
            updateRecordingStatus(
                fileId = fileId,
                status = "FAILED",
                content = null,
                errorMessage = e.message
            )
            // The original exception is rethrown after the FAILED status and its message are
            // saved.
            throw e
        }
    }

    /*
     * Builds backend transcription-task requests from a local audio file plus recording metadata, and
     * exposes stored transcript segments as domain models. The public builder fills ASR language,
     * summary template id and summary model from the repository's own getters, then delegates to a
     * private builder. The private builder reads the file's name and size, looks up the device serial
     * through DeviceInfoDao, resolves the audio format and normalizes the language code. A test entry
     * point calls the same private builder with fixed values, and segment reads stream from
     * TranscriptionSegmentsDao as a mapped Flow.
     */
    /**
     * Callers supply only per-recording data; language, summary template and summary model are
     * looked up on every call, so each request reflects the current settings.
     */
    open suspend fun buildCreateTaskRequest(
        clientRequestId: String,
        backendFileId: Long,
        sha256: String,
        localFile: File,
        durationSeconds: Int?,
        audioFormat: String?,
        asrModelId: String?,
        contextPayloadJson: String?,
        userHotwordTableId: Long?,
    ): BackendCreateTaskRequest {
        return buildCreateTaskRequest(
            clientRequestId = clientRequestId,
            backendFileId = backendFileId,
            sha256 = sha256,
            localFile = localFile,
            durationSeconds = durationSeconds,
            audioFormat = audioFormat,
            contextPayloadJson = contextPayloadJson,
            asrLanguage = getAsrLanguage(),
            asrModelId = asrModelId,
            userHotwordTableId = userHotwordTableId,
            summaryTemplateId = resolveSummaryTemplateIdForBackend(),
            summaryModelName = getSummaryModel(),
        )
    }

    /**
     * The summary, utterance and speaker flags are always on here, while asrProvider is always
     * null. Only the user hotword table id travels through from the caller.
     */
    private suspend fun buildCreateTaskRequest(
        clientRequestId: String,
        backendFileId: Long,
        sha256: String,
        localFile: File,
        durationSeconds: Int?,
        audioFormat: String?,
        contextPayloadJson: String?,
        asrLanguage: String,
        asrModelId: String?,
        userHotwordTableId: Long?,
        summaryTemplateId: Long?,
        summaryModelName: String?,
    ): BackendCreateTaskRequest {
        // A context payload that is null, empty or only whitespace becomes null; otherwise its
        // surrounding whitespace is trimmed before sending.
        val safeContextPayload = contextPayloadJson?.trim()?.takeIf { it.isNotBlank() }
        val originalFileName = localFile.name
        // java.io.File.length returns 0 for a file that does not exist rather than throwing.
        val originalFileSize = localFile.length()
        // A missing device row, a null serial and a blank serial all yield null.
        val deviceSn = deviceInfoDao.getDeviceInfoSync()?.deviceSn?.takeIf { it.isNotBlank() }
        val format = resolveAudioFormat(
            recordingAudioFormat = audioFormat,
            localFile = localFile,
        )
        // For example, "zh" becomes "zh-CN", "  " becomes "auto", and an unlisted code such as "
        // pt " is sent trimmed as "pt".
        val normalizedLanguage = normalizeBackendLanguage(asrLanguage)
        return BackendCreateTaskRequest(
            clientRequestId = clientRequestId,
            fileId = backendFileId,
            sha256 = sha256,
            fileName = originalFileName,
            fileSize = originalFileSize,
            duration = durationSeconds,
            deviceSn = deviceSn,
            audioFormat = format,
            language = normalizedLanguage,
            userHotwordTableId = userHotwordTableId,
            asrProvider = null,
            asrModel = asrModelId.orEmpty(),
            recordingContext = safeContextPayload,
            autoSummary = true,
            showUtterances = true,
            enableSpeakerInfo = true,
            summaryTemplateId = summaryTemplateId,
            summaryModelName = summaryModelName,
        )
    }

    /**
     * Uses fixed values for the request id, language and model names, with a null summary template
     * and a null audio format, so the format always comes from the file extension.
     */
    internal suspend fun buildCreateTaskRequestForTest(
        backendFileId: Long,
        sha256: String,
        localFile: File,
        duration: Int?,
        recordingContext: String?,
        userHotwordTableId: Long? = null,
    ): BackendCreateTaskRequest {
        return buildCreateTaskRequest(
            clientRequestId = "test-request-id",
            backendFileId = backendFileId,
            sha256 = sha256,
            localFile = localFile,
            durationSeconds = duration,
            audioFormat = null,
            contextPayloadJson = recordingContext,
            asrLanguage = "zh",
            asrModelId = "test-model",
            userHotwordTableId = userHotwordTableId,
            summaryTemplateId = null,
            summaryModelName = "test-summary-model",
        )
    }

    // Maps short language codes to the locale tags the backend expects; blank means auto-detect.
    private fun normalizeBackendLanguage(language: String): String = when (language.trim()) {
        "zh" -> "zh-CN"
        "en" -> "en-US"
        "ko" -> "ko-KR"
        "ja" -> "ja-JP"
        "es" -> "es-ES"
        "fr" -> "fr-FR"
        "de" -> "de-DE"
        "ru" -> "ru-RU"
        "th" -> "th-TH"
        "" -> "auto"
        else -> language.trim()
    }

    private fun resolveAudioFormat(
        recordingAudioFormat: String?,
        localFile: File,
    ): String? {
        // An explicit format wins after trimming and lowercasing; the return inside let exits the
        // function, so " MP3 " gives "mp3".
        recordingAudioFormat
            ?.trim()
            ?.lowercase()
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }
        // Fallback example: a null format with "rec.WAV" gives "wav"; a file name without an
        // extension gives null.
        return localFile.extension.lowercase().takeIf { it.isNotBlank() }
    }

    private suspend fun buildLegacyHotwordContext(vocabularyId: String): String? {
        // Example: words [" a ", "", "b"] produce {"hotwords":[{"word":"a"},{"word":"b"}]}.
        val words = getVocabularyWords(vocabularyId)
            .map { it.trim() }
            .filter { it.isNotBlank() }
        // When no usable word remains, the result is null, so an empty hotwords list is never
        // produced.
        if (words.isEmpty()) return null
        val payload = mapOf(
            "hotwords" to words.map { word -> mapOf("word" to word) },
        )
        return gson.toJson(payload)
    }

    /**
     * The DAO flow is remapped on every emission, so collectors get a fresh domain list each time
     * the stored segments change.
     */
    override fun getSegmentsForFile(fileId: Long): Flow<List<TranscriptionSegment>> {
        return transcriptionSegmentsDao.getSegmentsByFileId(fileId)
            .map { entities -> entities.map { it.toDomain() } }
    }

    /*
     * Takes one recording from its local file through backend upload to creating a transcription task,
     * and writes its status to the recordings DAO at each step. transcribeImpl loads the row and
     * resumes an in-flight task if one exists. Otherwise it hashes the file, asks the backend whether
     * an upload is needed, uploads if so, marks the row uploaded, then claims a request id and submits
     * the task. The flags uploadCompleted and submissionStarted decide how an error is recorded:
     * upload failure, failed transcription, or pending submission. Cancellation is held until rollback
     * writes finish, then rethrown.
     */
    /**
     * 执行语音识别转写
     */
    suspend fun transcribeImpl(fileId: Long, recordingContext: String?, userHotwordTableId: Long?) {
        Log.d(TAG, "开始转写录音: $fileId")

        // Runs before the recording lookup, so it happens even when the lookup below throws.
        val submissionModelCode = freezeTranscriptionModel(fileId)

        // 1. 获取录音记录
        val recording = recordingFilesDao.getRecordingById(fileId).first()
            ?: throw IllegalStateException("录音文件不存在: $fileId")

        val localFilePath = recording.filePath
            ?: throw IllegalStateException("文件路径为空: $fileId")

        val localFile = File(localFilePath)
        if (!localFile.exists()) {
            throw IllegalStateException("本地文件不存在: $localFilePath")
        }

        val resumableTaskId = recording.transcribeTaskId

        var uploadCompleted = false
        var submissionStarted = false
        var cancellation: CancellationException? = null
        try {
            // A stored task id with status "processing" in any letter case means a task was
            // already submitted, so it is synced and the upload and a second submission are
            // skipped.
            if (resumableTaskId != null && recording.transcriptionStatus.equals("processing", ignoreCase = true)) {
                syncBackendTranscribeTask(resumableTaskId)
                return
            }

            updateUploadStatus(fileId, UploadStatus.UPLOADING, null)

            // MAX_SYNC_BYTES is 500 × 1024 × 1024 = 524,288,000 bytes. A file of exactly that size
            // passes and one byte more throws. Because the status is already UPLOADING, the catch
            // records an upload failure.
            if (localFile.length() > MAX_SYNC_BYTES) {
                throw IllegalArgumentException("录音文件超过 500MiB，暂不支持同步")
            }
            // The hash is computed once and reused for prepare, complete, the status write and the
            // task request.
            val sha256 = Sha256Utils.fileSha256(localFile)
            val prepareResponse = backendApiClient.prepareUpload(
                BackendPrepareUploadRequest(
                    localFile.name,
                    localFile.length(),
                    sha256,
                    recording.duration,
                    resolveAudioFormat(recording.audioFormat, localFile)
                )
            )
            // When needUpload is false the backend already holds the file, so its URL is used and
            // no upload or completion call is made.
            val audioUrl = if (prepareResponse.needUpload) {
                val credential = prepareResponse.credential
                    ?: throw IllegalStateException("未返回上传凭证")
                val confirmedUrl = uploadFileWithTransientRetry(
                    fileId,
                    localFile,
                    sha256,
                    credential,
                    "正在安全上传录音"
                ) { uploaded, total -> Log.d(TAG, "上传进度 $fileId: $uploaded/$total") }
                val completedAudioUrl = backendApiClient.completeUpload(
                    BackendCompleteUploadRequest(prepareResponse.fileId, sha256, localFile.length())
                ).audioUrl
                // The URL from completeUpload wins, and the upload's confirmed URL is used only
                // when it is null.
                completedAudioUrl ?: confirmedUrl
            } else {
                prepareResponse.audioUrl
            }
            updateUploadStatus(fileId, UploadStatus.UPLOADED, prepareResponse.fileId, sha256, audioUrl)
            clearUploadCheckpoint(fileId, localFile)
            uploadCompleted = true

            val trimmedContext = recordingContext?.trim()?.takeIf { it.isNotBlank() }
            // Re-reads the row so the copy below keeps the current state rather than the snapshot
            // from the start. It falls back to that snapshot if the row is gone.
            val claimed = recordingFilesDao.getRecordingById(fileId).first() ?: recording
            // A row already processing with a request id keeps that id, so a retried submission
            // sends the same one. Otherwise a fresh UUID is used.
            val requestId = if (
                claimed.transcriptionStatus.equals("processing", ignoreCase = true) &&
                !claimed.transcriptionRequestId.isNullOrBlank()
            ) {
                claimed.transcriptionRequestId
            } else {
                UUID.randomUUID().toString()
            }
            recordingFilesDao.updateRecording(
                claimed.copy(
                    transcriptionStatus = "processing",
                    updatedAt = System.currentTimeMillis(),
                    transcriptionError = null,
                    transcriptionRequestId = requestId
                )
            )
            val request = buildCreateTaskRequest(
                requestId,
                prepareResponse.fileId,
                sha256,
                localFile,
                recording.duration,
                recording.audioFormat,
                submissionModelCode,
                trimmedContext,
                userHotwordTableId
            )
            // Set just before the network call. From here an error may mean the backend created
            // the task even though no response arrived.
            submissionStarted = true
            val task = backendApiClient.createTranscribeTask(request)
            updateRecordingStatusWithTaskId(fileId, "processing", null, task.id)
        } catch (ce: CancellationException) {
            cancellation = ce
        } catch (e: Exception) {
            Log.e(TAG, "转写失败: ${e.message}")
            // When the outcome is uncertain, the row is marked pending rather than failed, and the
            // original error is wrapped.
            if (submissionStarted && isBackendStateUncertain(e)) {
                val pendingMessage = e.message ?: "提交状态待确认"
                updateSubmissionPending(fileId, pendingMessage)
                throw BackendSubmissionUncertainException(pendingMessage, e)
            }
            val safeMessage = e.message
            // Errors before the upload completes take the upload-failure path, with a default
            // message if the exception has none. Later errors mark the transcription failed.
            if (!uploadCompleted) {
                updateUploadFailure(fileId, safeMessage ?: "同步失败，请重试")
                throw e
            }
            updateRecordingStatus(fileId, "failed", null, safeMessage)
            throw e
        }
        if (cancellation != null) {
            // 取消时回滚本地状态；任务已提交则直接抛出
            if (!uploadCompleted) {
                // NonCancellable lets these suspend DAO writes finish even though the coroutine is
                // cancelled.
                withContext(NonCancellable) {
                    updateUploadFailure(fileId, "同步已取消")
                }
            } else if (!submissionStarted) {
                withContext(NonCancellable) {
                    updateRecordingStatus(fileId, "failed", null, "转写已取消")
                }
            }
            throw cancellation
        }
    }

    /*
     * Links backend transcription tasks to local recording rows, and re-runs pending transcription
     * syncs and failed uploads for the signed-in account. resolveTaskRecording finds a candidate row
     * and rejects it unless owner, backend file id, hash and request id all agree. It binds an
     * unassigned task to the row and re-reads the row to confirm. The two batch methods first read the
     * session's user id and act only on rows that user may access. Each item's failure is logged so
     * the loop carries on with the next item.
     */
    override suspend fun syncBackendSummaryTask(taskId: Long): Long? {
        return withCurrentAccount { SyncBackendSummaryTaskLambda(this, taskId).invoke() }
    }

    /**
     * Returns the local recording for a backend task, or null when no row matches or any identity
     * check disagrees; may write the task id onto an unbound row.
     */
    internal suspend fun resolveTaskRecording(task: BackendTaskResponse): RecordingFileEntity? {
        // Lookup by task id wins; the backend file id is only a fallback, and finding neither
        // returns null.
        val pairedRecording = recordingFilesDao.getRecordingByTranscribeTaskId(task.id)
            ?: task.recordingFileId?.let { recordingFilesDao.getRecordingByBackendFileId(it) }
            ?: return null
        // An account carried in the coroutine context takes precedence over the client's current
        // session.
        val activeUserId = coroutineContext[BackendAccountContext.Key]?.userId
            ?: backendApiClient.currentSession()?.userId
        if (!RecordingOwnership.canAccess(pairedRecording.ownerUserId, activeUserId)) {
            return null
        }
        // Needed when the row was found by task id, since its file id was never compared.
        if (task.recordingFileId != null && pairedRecording.backendFileId != task.recordingFileId) {
            return null
        }
        // Hashes are compared only when both sides have one, so a missing hash never rejects a
        // match.
        if (task.sha256 != null &&
            pairedRecording.backendSha256 != null &&
            task.sha256 != pairedRecording.backendSha256
        ) {
            return null
        }
        // An unbound row waiting on a request accepts only the task with that request id, e.g.
        // request "A" against clientRequestId "B" returns null.
        if (pairedRecording.transcribeTaskId == null &&
            pairedRecording.transcriptionRequestId != null &&
            task.clientRequestId != pairedRecording.transcriptionRequestId
        ) {
            return null
        }
        if (pairedRecording.transcribeTaskId == task.id) {
            return pairedRecording
        }
        // Already bound to a different task, so this task must not take it over.
        if (pairedRecording.transcribeTaskId != null) {
            return null
        }
        // The recording has no task yet: bind this task to it, then re-read to confirm the binding.
        val backendFileId = pairedRecording.backendFileId ?: return null
        // requireNotNull throws if no user id was found, instead of attaching the task with no
        // owner.
        recordingFilesDao.attachUnassignedTask(
            id = pairedRecording.id,
            taskId = task.id,
            backendFileId = backendFileId,
            owner = requireNotNull(activeUserId),
            updatedAt = System.currentTimeMillis()
        )
        // If the re-read row does not carry this task id, the binding did not hold and null is
        // returned.
        return recordingFilesDao.getRecordingById(pairedRecording.id).first()
            ?.takeIf { it.transcribeTaskId == task.id }
    }

    override suspend fun syncPendingTranscriptions() {
        // Without a session nothing is synced.
        val activeUserId = backendApiClient.currentSession()?.userId ?: return
        // Rows whose transcription, or whose summary after it, is still running on the backend.
        val localRecordings = recordingFilesDao.getAllRecordings().first()
            .filter { it.transcriptionStatus.equals("processing", true) || it.summaryStatus.equals("processing", true) }
            .filter { RecordingOwnership.canAccess(it.ownerUserId, activeUserId) }
        for (localRecording in localRecordings) {
            // Rows without a task id have nothing to sync yet.
            val taskId = localRecording.transcribeTaskId ?: continue
            try {
                syncBackendTranscribeTask(taskId)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Throwable) {
                Log.w(
                    "TranscriptionRepo",
                    "同步转写任务失败: taskId=$taskId, error=${exception.message}"
                )
            }
        }
    }

    override suspend fun retryFailedUploads() {
        val autoUploadEnabled = devicePreferences.autoUploadEnabled.first()
        if (!autoUploadEnabled) {
            Log.d("TranscriptionRepo", "自动上传未启用，跳过失败文件重传")
            return
        }

        val activeUserId = backendApiClient.currentSession()?.userId ?: return
        // Retry files the user owns, plus local files never claimed by any account or backend task.
        val failedFiles = recordingFilesDao.getFailedOrInterruptedUploads()
            .filter { file ->
                if (file.fileName == "demo_recording.wav") return@filter false
                RecordingOwnership.canAccess(file.ownerUserId, activeUserId) ||
                    (
                        file.ownerUserId == null &&
                            file.backendFileId == null &&
                            file.transcribeTaskId == null &&
                            file.transcriptionRequestId == null
                        )
            }
        if (failedFiles.isEmpty()) return

        Log.d("TranscriptionRepo", "检测到 ${failedFiles.size} 个上传失败/中断的文件，开始自动重新上传")

        for (file in failedFiles) {
            try {
                enqueueAutoUpload(file.id, 0L)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                Log.e("TranscriptionRepo", "重新上传失败: fileId=${file.id}, ${exception.message}")
            }
        }
    }

    /*
     * Polls the backend for a transcription task's summary, turns a finished task into a local
     * transcription record, and then syncs summary state for that recording. pollBackendSummaryTask
     * checks the task repeatedly until summaryStatus is 2 or 3, pushing progress text to
     * asrProgressFlow between checks. saveBackendTaskToLocal parses the transcribe result, picks a
     * title and stores a TranscribeResult against the newest entity read from RecordingFilesDao. Only
     * a successful save goes on to syncSummaryState, which uses summaryLocks so that overlapping syncs
     * for one file collapse into one.
     */
    /** 轮询总结任务，直到完成或超时 */
    internal suspend fun pollBackendSummaryTask(
        taskId: Long,
        fileId: Long,
    ): BackendTaskResponse {
        for (i in 1..SUMMARY_MAX_ATTEMPTS) {
            // Throws CancellationException once the caller's coroutine is cancelled, so no further
            // request is sent after cancellation.
            currentCoroutineContext().ensureActive()
            val task = backendApiClient.getTranscribeTask(taskId)
            logBackendTaskFields("查询总结任务", task)
            when (task.summaryStatus) {
                // Statuses 2 and 3 are the only values that end the loop, and the task is returned
                // to the caller as received; every other value keeps polling.
                2, 3 -> return task
                // The counter shows the attempt against the cap, so the third poll reads "(3/40)".
                1 -> asrProgressFlow.tryEmit(fileId to "正在生成总结... ($i/$SUMMARY_MAX_ATTEMPTS)")
                else -> asrProgressFlow.tryEmit(fileId to "等待生成总结... ($i/$SUMMARY_MAX_ATTEMPTS)")
            }
            delay(SUMMARY_POLL_INTERVAL_MS)
        }
        // Reached only after all 40 responses carried a non-terminal summaryStatus.
        throw IllegalStateException("总结超时，请稍后重试")
    }

    private fun logBackendTaskFields(label: String, task: BackendTaskResponse) {
        // The title parsed from summaryResult is used only for this log line.
        val summaryTitle = task.summaryResult?.let(BackendTaskParser::extractTitle)
        Log.d(
            TAG,
            "$label 返回: taskId=${task.id}, status=${task.status}, " +
                "transcribeStatus=${task.transcribeStatus}, summaryStatus=${task.summaryStatus}, " +
                "title=${task.title.orEmpty()}, summaryTitle=${task.summaryTitle.orEmpty()}, " +
                "recordingTitle=${task.recordingTitle.orEmpty()}, fileTitle=${task.fileTitle.orEmpty()}, " +
                "summaryResultTitle=${summaryTitle.orEmpty()}, " +
                "summaryResultLength=${task.summaryResult?.length ?: 0}, " +
                "summaryResultPreview=${task.summaryResult.previewForLog()}",
        )
    }

    internal suspend fun saveBackendTaskToLocal(
        fileId: Long,
        task: BackendTaskResponse,
        recording: RecordingFileEntity,
        summaryEpoch: Long,
    ) {
        // A task without a transcribe result aborts the save with an exception before anything is
        // written.
        val transcribeResult =
            task.transcribeResult ?: throw IllegalStateException("未返回转写结果")
        val transcription = BackendTaskParser.parseTranscription(transcribeResult)
        // Backend title fields are passed first and the title parsed from the transcription is
        // passed last.
        val finalTitle = firstNonBlank(
            task.title,
            task.summaryTitle,
            task.recordingTitle,
            task.fileTitle,
            transcription.title,
        )
        // The backend duration is preferred, and a null value falls back to the stored recording's
        // duration.
        val durationMs = task.duration ?: recording.duration
        val saveResult = TranscribeResult(
            status = "SUCCEEDED",
            text = transcription.fullText,
            duration = durationMs,
            taskId = task.id.toString(),
            details = transcription.segments.map {
                // Every segment is given a fixed confidence of 1.0.
                TranscribeDetail(
                    it.text,
                    it.beginTimeMs,
                    it.endTimeMs,
                    it.speaker,
                    1.0,
                    it.emotion,
                )
            },
        )
        // 读取最新 entity，查不到时用传入的 recording
        val latest = recordingFilesDao.getRecordingById(fileId).first() ?: recording
        // clearTaskId = false keeps the task id on the stored record.
        val saved = saveTranscriptionResultWithTaskId(fileId, saveResult, latest, clearTaskId = false, title = finalTitle)
        // Summary state is synced only when the save reports success.
        if (saved) {
            syncSummaryState(
                fileId = fileId,
                task = task,
                updateTitle = true,
                expectedSummaryEpoch = summaryEpoch,
            )
        }
    }

    internal suspend fun syncSummaryState(
        fileId: Long,
        task: BackendTaskResponse,
        updateTitle: Boolean = true,
        allowActiveGeneration: Boolean = false,
        expectedSummaryEpoch: Long? = null,
    ) {
        // Active generation skips the per-file lock, so it runs even while another sync for the
        // same file holds the mutex.
        if (allowActiveGeneration) {
            applySummaryState(
                fileId = fileId,
                task = task,
                updateTitle = updateTitle,
                allowActiveGeneration = true,
                expectedSummaryEpoch = expectedSummaryEpoch,
            )
            return
        }
        // 每个文件一把锁；已有同步在进行时直接跳过
        val mutex = summaryLocks.getOrPut(fileId) { Mutex() }
        // tryLock fails at once when the lock is held, and this task's summary state is dropped
        // rather than queued.
        if (!mutex.tryLock()) return
        try {
            applySummaryState(
                fileId = fileId,
                task = task,
                updateTitle = updateTitle,
                allowActiveGeneration = false,
                expectedSummaryEpoch = expectedSummaryEpoch,
            )
        } finally {
            // Unlocking in finally keeps an exception in applySummaryState from leaving the file
            // locked for good.
            mutex.unlock()
        }
    }

    /*
     * Keeps the transcription segments and summary fields of recording rows in step with backend tasks
     * and local edits. applySummaryState maps a backend task's summary status, content and title onto
     * the recording row, guarded by the shared summaryEpochs and activeSummaryGenerations state.
     * Segment edits and speaker renames reread every segment of the file and pass the rebuilt
     * "[speaker] content" text to markAsTranscribed. Transcription results are turned into segment
     * entities and written, together with the updated recording, in a single
     * replaceTranscriptionResult call.
     */
    private suspend fun applySummaryState(
        fileId: Long,
        task: BackendTaskResponse,
        updateTitle: Boolean,
        allowActiveGeneration: Boolean,
        expectedSummaryEpoch: Long?
    ) {
        // Skip while a summary is generated locally or when the summary epoch has moved on
        if (!allowActiveGeneration) {
            if (activeSummaryGenerations.contains(fileId)) return
            val currentEpoch = summaryEpochs[fileId] ?: 0L
            // A null expected epoch skips this check; for example, an expected epoch of 3 against
            // a current epoch of 4 marks the response as stale and it is discarded.
            if (expectedSummaryEpoch != null && expectedSummaryEpoch != currentEpoch) return
        }
        val current = recordingFilesDao.getRecordingById(fileId).first() ?: return
        // Only the task the row currently points to may write to it, so responses from an older
        // task are ignored.
        if (current.transcribeTaskId != task.id) return
        val completed = task.summaryStatus == 2
        // Codes 2, 3 and 1 map directly; 0 means "processing" unless autoSummary is explicitly
        // false, and an unknown code keeps "processing" only if the row already had it, otherwise
        // "none".
        val taskSummaryStatus = when (task.summaryStatus) {
            2 -> "completed"
            3 -> "failed"
            1 -> "processing"
            0 -> if ((task.autoSummary ?: true) != false) "processing" else "none"
            else -> current.summaryStatus
                ?.takeIf { it.equals("processing", ignoreCase = true) }
                ?: "none"
        }
        // The summary is parsed only when it is completed and non-blank; a parse failure gives
        // null, so the content below falls back to the raw summary text.
        val parsedSummary = task.summaryResult
            ?.takeIf { task.summaryStatus == 2 && it.isNotBlank() }
            ?.let { runCatching { BackendTaskParser.parseSummaryResult(it) }.getOrNull() }
        val taskSummaryTitle = task.summaryResult
            ?.takeIf { task.summaryStatus == 2 && it.isNotBlank() }
            ?.let { BackendTaskParser.extractTitle(it) }
        val taskSummaryContent = task.summaryResult
            ?.takeIf { task.summaryStatus == 2 && it.isNotBlank() }
            ?.let { parsedSummary?.content ?: it }
            ?: current.summaryContent
        // Title candidates are passed in preference order, from the task's own title fields down
        // to titles taken from the summary text.
        val taskRemoteTitle = firstNonBlank(
            task.title,
            task.summaryTitle,
            task.recordingTitle,
            task.fileTitle,
            parsedSummary?.title,
            taskSummaryTitle
        )
        // The account id must be present in the coroutine context; without BackendAccountContext
        // this throws NullPointerException.
        val userId = coroutineContext[BackendAccountContext.Key]!!.userId
        // A missing title is filled before the local-edit check, so rows with locally edited
        // summaries still get a title.
        if (task.summaryStatus == 2 && !taskRemoteTitle.isNullOrBlank() && current.title.isNullOrBlank()) {
            recordingFilesDao.fillMissingTaskTitle(
                fileId,
                task.id,
                userId,
                taskRemoteTitle,
                System.currentTimeMillis()
            )
        }
        if (current.summaryEditedLocally) return
        // A completed summary that has content is never overwritten by a later backend response.
        if (current.summaryStatus.equals("completed", ignoreCase = true) && !current.summaryContent.isNullOrBlank()) {
            return
        }
        val summaryJustCompleted = completed && !current.summaryStatus.equals("completed", ignoreCase = true)
        // Example: the row's title is blank, updateTitle is false, the row was "processing" and
        // the task reports 2, so summaryJustCompleted is true and the remote title is used.
        val shouldUseRemoteTitle = current.title.isNullOrBlank() && (updateTitle || summaryJustCompleted)
        val nextTitle = taskRemoteTitle ?: current.title
        recordingFilesDao.updateTaskSummary(
            fileId,
            task.id,
            userId,
            taskSummaryContent.orEmpty(),
            taskSummaryStatus,
            nextTitle,
            shouldUseRemoteTitle,
            System.currentTimeMillis()
        )
    }

    override suspend fun updateSegment(segment: TranscriptionSegment) {
        transcriptionSegmentsDao.updateSegment(
            TranscriptionSegmentEntity(
                id = segment.id,
                fileId = segment.fileId,
                speaker = segment.speaker,
                startTime = segment.startTime,
                endTime = segment.endTime,
                content = segment.content,
                emotion = segment.emotion
            )
        )

        // Rereads every segment after the update so the combined text reflects the edit, one
        // "[speaker] content" line per segment.
        val allSegments = transcriptionSegmentsDao.getSegmentsByFileIdSync(segment.fileId)
        val fullContent = allSegments.joinToString("\n") {
            "[${it.speaker}] ${it.content}"
        }
        markAsTranscribed(segment.fileId, fullContent, duration = 0)
    }

    override suspend fun batchUpdateSpeaker(fileId: Long, oldSpeaker: String, newSpeaker: String) {
        // Speakers are matched by exact string, and each matching segment is updated with its own
        // DAO call.
        val segments = transcriptionSegmentsDao.getSegmentsByFileIdSync(fileId)
        segments.forEach { segment ->
            if (segment.speaker == oldSpeaker) {
                transcriptionSegmentsDao.updateSegment(
                    segment.copy(speaker = newSpeaker)
                )
            }
        }
        val updatedSegments = transcriptionSegmentsDao.getSegmentsByFileIdSync(fileId)
        val fullContent = updatedSegments.joinToString("\n") {
            "[${it.speaker}] ${it.content}"
        }
        markAsTranscribed(fileId, fullContent, duration = 0)
    }

    /**
     * Strips the speaker prefixes and numbers from one: "SPEAKER_0" becomes "发言者1" and "spk_2"
     * becomes "发言者3"; a non-numeric remainder returns the input unchanged and a blank input
     * returns "".
     */
    fun formatSpeaker(rawSpeaker: String): String {
        if (rawSpeaker.isBlank()) return ""
        return try {
            val cleanId = rawSpeaker
                .replace("SPEAKER_", "", ignoreCase = true)
                .replace("speaker_", "", ignoreCase = true)
                .replace("spk_", "", ignoreCase = true)
                .replace("CHANNEL_", "", ignoreCase = true)
                .trim()
            val index = cleanId.toIntOrNull()
            if (index != null) "发言者${index + 1}" else rawSpeaker
        } catch (_: Exception) {
            rawSpeaker
        }
    }

    private suspend fun saveTranscriptionResult(
        fileId: Long,
        result: TranscribeResult,
        recording: RecordingFileEntity
    ) {
        // Keeps the recording's existing task id.
        saveTranscriptionResultWithTaskId(fileId, result, recording, clearTaskId = false)
    }

    private suspend fun saveTranscriptionResultWithTaskId(
        fileId: Long,
        result: TranscribeResult,
        recording: RecordingFileEntity,
        clearTaskId: Boolean,
        title: String? = null
    ): Boolean {
        // Integer division truncates, so a beginTime of 1500 ms is stored as second 1.
        val segments = if (result.details.isNotEmpty()) {
            // Detail timestamps are in milliseconds, segments store seconds
            result.details.map { detail ->
                TranscriptionSegmentEntity(
                    id = 0L,
                    fileId = fileId,
                    speaker = formatSpeaker(detail.speaker),
                    startTime = (detail.beginTime / 1000).toInt(),
                    endTime = (detail.endTime / 1000).toInt(),
                    content = detail.text,
                    emotion = detail.emotion
                )
            }
        } else if (result.text.isNotBlank()) {
            // With no details but non-blank text, one segment covers the whole recording,
            // attributed to the first speaker.
            listOf(
                TranscriptionSegmentEntity(
                    id = 0L,
                    fileId = fileId,
                    speaker = "发言者1",
                    startTime = 0,
                    endTime = recording.duration * 1000 / 1000,
                    content = result.text.trim()
                )
            )
        } else {
            emptyList()
        }

        val newTitle = title ?: recording.title
        // Duration is replaced only when the result reports a positive value, and the task id is
        // cleared only when clearTaskId is true.
        val updated = recording.copy(
            title = newTitle,
            transcriptionStatus = "completed",
            transcriptionContent = result.getDetailedText(),
            duration = if (result.duration > 0) result.duration else recording.duration,
            transcribeTaskId = if (clearTaskId) null else recording.transcribeTaskId,
            updatedAt = System.currentTimeMillis()
        )
        // The recording row and the new segments are written together, and the DAO's Boolean
        // result is returned to the caller.
        return recordingFilesDao.replaceTranscriptionResult(recording, updated, segments)
    }

    /*
     * Keeps each recording's transcription state in the local database through RecordingFilesDao.
     * Every writer follows the same path: it reads the current row once from the DAO flow with
     * first(), returns silently if no row exists, copies the row with changed fields and a fresh
     * lastModified, and writes it back. Status strings are stored exactly as given, so writers and
     * readers must agree on spelling and case. The pending writer also pushes a progress pair to
     * asrProgressFlow, and two helpers classify backend errors and task responses.
     */
    /**
     * Sets status "completed" and stores the new content. A duration of 0 or below keeps the
     * stored value, so passing 0 when 120 is stored leaves 120.
     */
    suspend fun markAsTranscribed(fileId: Long, transcriptionContent: String, duration: Int) {
        val entity = recordingFilesDao.getRecordingById(fileId).first() ?: return
        val updated = entity.copy(
            transcriptionStatus = "completed",
            transcriptionContent = transcriptionContent,
            // 仅当传入有效值时才更新 duration（>0），否则保留原值
            duration = if (duration > 0) duration else entity.duration,
            updatedAt = System.currentTimeMillis(),
            version = entity.version + 1
        )
        recordingFilesDao.updateRecording(updated)
    }

    override suspend fun updateTranscriptionStatus(fileId: Long, status: TranscriptionStatus) {
        // Stores the enum constant's name as the status and sets content to null. The error is
        // cleared as well, because no message is passed here.
        updateRecordingStatus(fileId, status.name, null)
    }

    internal suspend fun updateRecordingStatus(
        fileId: Long,
        status: String,
        content: String?,
        errorMessage: String? = null
    ) {
        val entity = recordingFilesDao.getRecordingById(fileId).first() ?: return
        val updated = entity.copy(
            transcriptionStatus = status,
            transcriptionContent = content,
            transcriptionError = if (status.equals("failed", ignoreCase = true)) errorMessage else null,
            updatedAt = System.currentTimeMillis()
        )
        recordingFilesDao.updateRecording(updated)
    }

    /**
     * 将状态置为"进行中"，记录原因，并广播进度。
     */
    private suspend fun updateSubmissionPending(fileId: Long, message: String?) {
        val entity = recordingFilesDao.getRecordingById(fileId).first() ?: return
        val updated = entity.copy(
            transcriptionStatus = "processing",
            transcriptionError = message,
            updatedAt = System.currentTimeMillis()
        )
        recordingFilesDao.updateRecording(updated)
        // tryEmit does not suspend. The database write above runs first, so collectors see a row
        // that is already updated.
        asrProgressFlow.tryEmit(fileId to message.orEmpty())
    }

    /**
     * 判断异常是否意味着服务端状态不确定。
     *
     * HTTP 5xx、业务码 >= 50000 或 IOException 归为"不确定"，其余视为确定性失败。
     */
    private fun isBackendStateUncertain(error: Throwable): Boolean {
        // For example, a BackendApiException with httpCode 404 and a null apiCode returns false,
        // and any exception that is neither an API nor an IO error also returns false.
        return when (error) {
            is BackendApiException -> {
                val httpCode = error.httpCode
                val apiCode = error.apiCode
                val is5xx = httpCode != null && httpCode >= 500
                val isServerBiz = apiCode != null && apiCode >= 50000
                is5xx || isServerBiz
            }
            is IOException -> true
            else -> false
        }
    }

    private suspend fun saveOssFileUrl(fileId: Long, url: String) {
        // Only ossFileUrl and lastModified change; status, content and error stay as stored.
        val entity = recordingFilesDao.getRecordingById(fileId).first() ?: return
        recordingFilesDao.updateRecording(
            entity.copy(ossFileUrl = url, updatedAt = System.currentTimeMillis())
        )
    }

    private suspend fun updateRecordingStatusWithTaskId(
        fileId: Long,
        status: String,
        content: String?,
        taskId: Long?
    ) {
        val entity = recordingFilesDao.getRecordingById(fileId).first() ?: return
        val updated = entity.copy(
            transcriptionStatus = status,
            transcriptionContent = content,
            transcribeTaskId = taskId,
            transcriptionError = if (status.equals("failed", ignoreCase = true)) {
                entity.transcriptionError
            } else {
                null
            },
            updatedAt = System.currentTimeMillis()
        )
        recordingFilesDao.updateRecording(updated)
    }

    /**
     * 从 raw 资源读取总结模板文件
     * @param context Android Context
     * @param templateName 模板名称（interview/discussion/meeting/comprehensive_meeting）
     * @return 模板内容的字符串
     * @throws IllegalStateException 如果模板文件读取失败
     */
    private fun readTemplateFromRaw(context: Context, templateName: String): String {
        try {
            // Any name outside the four known ones falls back to R.raw.meeting, so the catch is
            // reached only when opening or reading the resource fails.
            val resourceId = when (templateName) {
                "interview" -> R.raw.interview
                "discussion" -> R.raw.discussion
                "meeting" -> R.raw.meeting
                "comprehensive_meeting" -> R.raw.comprehensive_meeting
                else -> R.raw.meeting  // 默认使用 meeting
            }

            // use closes the reader even if readText throws.
            return context.resources.openRawResource(resourceId).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            Log.e("TranscriptionRepo", "读取模板失败: $templateName, ${e.message}")
            // Only the message of the original exception is logged; it is not chained as the cause
            // of the new one.
            throw IllegalStateException("未找到总结模板: $templateName，请先在设置中选择模板")
        }
    }

    internal fun BackendTaskResponse.hasFinalTranscription(): Boolean {
        // Returns true only when transcribeStatus is 2, status is null or 2, and polishStatus is
        // null or one of 0, 2 or 3. For example, transcribeStatus 2, status 2 and polishStatus 1
        // returns false.
        return transcribeStatus == 2 &&
            (status == null || status == 2) &&
            (polishStatus == null || polishStatus in listOf(0, 2, 3))
    }

    /*
     * Generates a summary for a recorded file through the backend's transcription task and keeps the
     * local recording row's summary state in step with it. summarizeImpl returns early when the
     * backend already has a result or is still working. Otherwise it claims the row with
     * beginTaskSummary and submits up to three regeneration requests, reclaiming the row through
     * beginTaskSummary before each retry. Failures re-read the backend task before choosing between
     * marking the row failed and throwing BackendSummaryPendingException.
     */
    suspend fun summarizeImpl(fileId: Long) {
        val entity = recordingFilesDao.getRecordingById(fileId).first()
            ?: throw IllegalStateException("录音文件不存在")
        val taskId = entity.transcribeTaskId
            ?: throw IllegalStateException("该录音尚未提交转写任务")
        // The caller's coroutine context must carry a BackendAccountContext, or the !! throws
        // NullPointerException before any backend call.
        val backendUserId = coroutineContext[BackendAccountContext.Key]!!.userId

        val task = backendApiClient.getTranscribeTask(taskId)
        if (!task.hasFinalTranscription()) {
            throw IllegalStateException("转写或润色尚未完成，请稍后重试")
        }

        // Status 2 counts as finished only with a non-blank summaryResult; status 2 with a blank
        // result falls through and is resubmitted.
        if (task.summaryStatus == 2 && !task.summaryResult.isNullOrBlank()) {
            syncSummaryState(fileId, task, allowActiveGeneration = true)
            return
        }
        if (task.summaryStatus == 1) {
            // 后端仍在处理中：同步状态后等待同一 taskId 的结果。
            syncSummaryState(fileId, task, allowActiveGeneration = true)
            awaitPendingSummary(taskId, fileId)
            return
        }

        // The row is claimed for this task and user. Any result other than 1 aborts before a
        // request is sent.
        val began = recordingFilesDao.beginTaskSummary(
            id = fileId,
            taskId = taskId,
            owner = backendUserId,
            updatedAt = System.currentTimeMillis()
        )
        if (began != 1) {
            throw IllegalStateException("转写任务已变化，请重试")
        }
        var lastError: Exception? = null
        // Each attempt that ends with a status other than 2 leaves its error in lastError and
        // loops.
        repeat(MAX_SUMMARY_ATTEMPTS) { attempt ->
            if (attempt > 0) {
                val resumed = recordingFilesDao.beginTaskSummary(
                    id = fileId,
                    taskId = taskId,
                    owner = backendUserId,
                    updatedAt = System.currentTimeMillis()
                )
                // 总结状态已不属于本次执行时直接结束。
                if (resumed != 1) return
            }
            try {
                val newTemplateId = resolveSummaryTemplateIdForBackend()
                val summaryModel = getSummaryModel()
                val submitted = backendApiClient.regenerateSummary(
                    taskId = taskId,
                    request = BackendRegenerateSummaryRequest(
                        summaryTemplateId = newTemplateId,
                        summaryModelName = summaryModel
                    )
                )
                // Statuses 2 and 3 in the submit response are used as they are; any other status
                // is replaced by what awaitPendingSummary returns.
                val finalTask = if (submitted.summaryStatus in listOf(2, 3)) {
                    submitted
                } else {
                    awaitPendingSummary(taskId, fileId)
                }
                if (finalTask.summaryStatus == 2) {
                    syncSummaryState(fileId, finalTask, allowActiveGeneration = true)
                    return
                }
                lastError = IllegalStateException(finalTask.summaryError ?: "总结失败")
            } catch (t: CancellationException) {
                throw t
            } catch (t: BackendSummaryPendingException) {
                throw t
            } catch (t: Exception) {
                // 请求失败后先查询后端的实际总结状态，再决定是否记为失败。
                val currentTask = try {
                    backendApiClient.getTranscribeTask(taskId)
                } catch (c: CancellationException) {
                    throw c
                } catch (lookupError: Exception) {
                    // If the task cannot be re-read, an error that isBackendStateUncertain accepts
                    // leaves the row untouched and surfaces as pending. Any other error marks the
                    // row failed and rethrows the original request error, not the lookup error.
                    if (isBackendStateUncertain(t)) {
                        throw BackendSummaryPendingException(lookupError)
                    }
                    recordingFilesDao.failSummaryForTask(
                        id = fileId,
                        taskId = taskId,
                        owner = backendUserId,
                        updatedAt = System.currentTimeMillis()
                    )
                    throw t
                }
                // The re-read status overrides the request error: 2 syncs the result, 1 waits on
                // the same task, and anything else is handled like a failed lookup.
                when (currentTask.summaryStatus) {
                    2 -> {
                        syncSummaryState(fileId, currentTask, allowActiveGeneration = true)
                        return
                    }
                    1 -> {
                        awaitPendingSummary(taskId, fileId)
                        return
                    }
                    else -> {
                        if (isBackendStateUncertain(t)) {
                            throw BackendSummaryPendingException(t)
                        }
                        recordingFilesDao.failSummaryForTask(
                            id = fileId,
                            taskId = taskId,
                            owner = backendUserId,
                            updatedAt = System.currentTimeMillis()
                        )
                        throw t
                    }
                }
            }
            // 重试前递增等待时间
            if (attempt < 2) {
                // Waits 1000 ms after the first attempt and 2000 ms after the second; the third
                // attempt falls straight through to the failure marking below.
                delay((attempt + 1) * SUMMARY_RETRY_DELAY_MS)
            }
        }
        // Reached only when all three attempts ended with a status other than 2; the row is failed
        // and the last recorded error is thrown.
        recordingFilesDao.failSummaryForTask(
            id = fileId,
            taskId = taskId,
            owner = backendUserId,
            updatedAt = System.currentTimeMillis()
        )
        throw lastError ?: IllegalStateException("总结失败")
    }

    /*
     * Stores the user's speech-recognition and summary settings as strings in a Preferences DataStore,
     * obtained through getDataStore(context), and resolves the active summary template. Each getter
     * reads the first snapshot of the data flow and falls back to a fixed default when the key is
     * unset. Each setter writes a single key inside an edit transaction. A pending backend summary is
     * handled by polling for it first and then syncing the returned state.
     */
    /**
     * Polls the backend task, then syncs the response into the file's summary state with a forced
     * refresh, so the caller gets a result that has already been stored.
     */
    private suspend fun awaitPendingSummary(taskId: Long, fileId: Long): BackendTaskResponse {
        // Only polling failures are wrapped; errors while syncing the state propagate unchanged
        val response = try {
            pollBackendSummaryTask(taskId, fileId)
        } catch (e: CancellationException) {
            // Rethrown unchanged so that coroutine cancellation is not turned into a
            // BackendSummaryPendingException.
            throw e
        } catch (e: Exception) {
            throw BackendSummaryPendingException(e)
        }
        syncSummaryState(fileId, response, allowActiveGeneration = true)
        return response
    }

    /**
     * A saved model that AsrConfig.isSupportedSelection rejects is treated as unset, so an
     * outdated stored value falls back to the default.
     */
    override suspend fun getAsrModel(): String =
        context.dataStore.data.first()[KEY_ASR_MODEL]
            ?.takeIf(AsrConfig::isSupportedSelection)
            ?: "volcengine_doubao_2_0"

    override suspend fun setAsrModel(model: String) {
        context.dataStore.edit { it[KEY_ASR_MODEL] = model }
    }

    override suspend fun getAsrLanguage(): String =
        context.dataStore.data.first()[KEY_ASR_LANGUAGE] ?: "zh"

    override suspend fun setAsrLanguage(language: String) {
        context.dataStore.edit { it[KEY_ASR_LANGUAGE] = language }
    }

    override suspend fun getSpeakerCount(): String =
        context.dataStore.data.first()[KEY_SPEAKER_COUNT] ?: "auto"

    override suspend fun setSpeakerCount(count: String) {
        context.dataStore.edit { it[KEY_SPEAKER_COUNT] = count }
    }

    override fun getSpeakerCountOptions(): List<SpeakerCountOption> = AsrConfig.SPEAKER_COUNT_OPTIONS

    // Summary
    override suspend fun getSummaryModel(): String =
        context.dataStore.data.first()[KEY_SUMMARY_MODEL] ?: "deepseek-v4-flash"

    override suspend fun setSummaryModel(model: String) {
        context.dataStore.edit { it[KEY_SUMMARY_MODEL] = model }
    }

    /**
     * Copies each supported model's code, name and description into a ModelOption.
     */
    override fun getSummaryModelOptions(): List<ModelOption> =
        AsrConfig.SUPPORTED_SUMMARY_MODELS.map { ModelOption(it.code, it.name, it.description) }

    /**
     * With no saved id, "1" is used; an id that matches no template selects the first template
     * instead.
     */
    suspend fun getSummarizeTemplate(): String {
        val savedId = context.dataStore.data.first()[KEY_SUMMARIZE_TEMPLATE] ?: "1"
        // Try to get template by ID first
        return try {
            val templates = getAllTemplates()
            // An empty template list makes first() throw, and the catch below then returns the
            // meeting template.
            val template = templates.find { it.id.toString() == savedId } ?: templates.first()
            if (template.content.isNotBlank()) {
                template.content
            } else {
                // Fallback to raw resource file
                val rawResName = getTemplateRawName(template.id)
                // A template with blank content is read from the raw resource that
                // getTemplateRawName maps its id to.
                readTemplateFromRaw(context, rawResName)
            }
        } catch (e: Throwable) {
            // Fallback to the meeting template
            readTemplateFromRaw(context, "meeting")
        }
    }

    /*
     * Manages summary prompt templates by reading them from the backend and falling back to bundled
     * system templates when that fails. getAllTemplates tries the merged backend list first, and
     * otherwise builds the defaults with their content loaded from raw resources. getTemplateById
     * searches that same list, so it also works when the backend is unreachable. setSummarizeTemplate
     * may ask the backend to mark a template as default, then always saves the choice to DataStore;
     * saveTemplate and deleteTemplate call the backend directly and let its errors propagate.
     */
    override suspend fun setSummarizeTemplate(templateId: String) {
        // A non-numeric id such as "abc" gives null, which skips the backend entirely and goes
        // straight to the local save.
        val id = templateId.toLongOrNull()
        if (id != null) {
            // Only ask the backend to mark it as default when the backend knows the template;
            // the local selection is saved in every case.
            val backendHasTemplate = runCatching {
                // This check fetches both backend lists; any failure counts as the template being
                // absent.
                getBackendTemplates().any { it.id == id }
            }.getOrDefault(false)
            if (!backendHasTemplate) {
                Log.w("TranscriptionRepo", "总结模板不在后端可用列表中，仅保存本地选择: id=$id")
            } else {
                try {
                    backendApiClient.setSummaryTemplateAsDefault(id)
                } catch (error: Throwable) {
                    Log.w("TranscriptionRepo", "设置默认总结模板失败，仅保存本地选择: id=$id, error=${error.message}")
                }
            }
        }
        // The original string is stored, not the parsed id.
        context.dataStore.edit { it[KEY_SUMMARIZE_TEMPLATE] = templateId }
    }

    suspend fun getAllTemplates(): List<PromptTemplate> {
        // Either backend call failing sends the whole result to the fallback; backend and bundled
        // templates are never mixed.
        val backendTemplates = runCatching { getBackendTemplates() }
        if (backendTemplates.isSuccess) {
            return backendTemplates.getOrThrow()
        }
        // Backend unavailable: fall back to the bundled system templates.
        return DEFAULT_TEMPLATES.map { template ->
            val content = runCatching {
                readTemplateFromRaw(context, getTemplateRawName(template.id))
            }.getOrElse { "" }
            template.copy(content = content, templateType = TemplateType.SYSTEM)
        }
    }

    private suspend fun getBackendTemplates(): List<PromptTemplate> {
        val systemTemplates = backendApiClient.getSystemSummaryTemplates()
        val myTemplates = backendApiClient.getMySummaryTemplates()
        return (systemTemplates + myTemplates)
            .map { it.toPromptTemplate() }
            .filter { it.id > 0 && it.name.isNotBlank() }
            .distinctBy { it.id }
            .sortedWith(compareBy<PromptTemplate> { it.sortOrder }.thenBy { it.name }.thenBy { it.id })
    }

    suspend fun getTemplateById(id: Long): PromptTemplate? {
        return getAllTemplates().find { it.id == id }
    }

    suspend fun saveTemplate(template: PromptTemplate): PromptTemplate {
        val request = BackendSummaryTemplateUpdateRequest(
            sourceTemplateId = template.sourceTemplateId,
            name = template.name,
            description = template.description,
            prompt = template.content,
            defaultTemplate = template.isDefault,
            sortOrder = template.sortOrder
        )
        // An id of zero or below means the template is not yet on the backend, so it is created
        // and comes back with the backend's id.
        return if (template.id <= 0L) {
            backendApiClient.createMySummaryTemplate(request).toPromptTemplate()
        } else {
            backendApiClient.updateMySummaryTemplate(template.id, request).toPromptTemplate()
        }
    }

    suspend fun deleteTemplate(id: Long) {
        backendApiClient.deleteMySummaryTemplate(id)
    }

    /*
     * Picks and stores the summary template choice and the hot-word vocabulary ID in DataStore
     * preferences, checking saved values against templates from the backend. getCurrentTemplateId
     * keeps a saved ID only while it matches a valid template, otherwise falls back and saves the
     * result. resolveSummaryTemplateIdForBackend builds on it and returns null when backend templates
     * can't be fetched or are empty. The hot-word methods simply read and write a string key.
     */
    /** 获取可供交互选择的总结模板列表（返回模板ID/名称） */
    override suspend fun getSummarizeTemplateOptions(): List<ModelOption> {
        // Drops entries with a non-positive ID or blank name and keeps the first of each duplicate
        // ID, so IDs 3, 3, 0 yield a single option "3".
        return getAllTemplates()
            .filter { it.id > 0 && it.name.isNotBlank() }
            .distinctBy { it.id }
            .map { template ->
                ModelOption(
                    code = template.id.toString(),
                    name = template.name.trim(),
                    description = if (template.isSystem) "系统模板" else "我的模板"
                )
            }
    }

    /** 获取当前选择的总结模板ID（默认从后端返回） */
    override suspend fun getCurrentTemplateId(): String {
        val savedId = context.dataStore.data.first()[KEY_SUMMARIZE_TEMPLATE]
        val currentTemplates = getAllTemplates().filter { it.id > 0 && it.name.isNotBlank() }
        // A saved "7" with valid templates 1 and 2 fails this check and falls through to the
        // fallbacks.
        if (!savedId.isNullOrBlank() && currentTemplates.any { it.id.toString() == savedId }) {
            return savedId
        }

        // Any exception from the backend call becomes null, so resolution continues with the local
        // fallbacks.
        val defaultFromApi = runCatching { backendApiClient.getDefaultSummaryTemplate() }
            .getOrNull()
            ?.id
            ?.toString()

        // Fallback order is the backend default, then the first valid template, then the literal
        // "1" when neither exists.
        val resolved = defaultFromApi
            ?: currentTemplates.firstOrNull()?.id?.toString()
            ?: "1"

        // Skips the DataStore write when the stored value is already current.
        if (resolved != savedId) {
            context.dataStore.edit { it[KEY_SUMMARIZE_TEMPLATE] = resolved }
        }
        return resolved
    }

    private suspend fun resolveSummaryTemplateIdForBackend(): Long? {
        // Non-numeric IDs become null, which always counts as invalid at the check below.
        val currentId = getCurrentTemplateId().toLongOrNull()
        val templates = runCatching { getBackendTemplates() }
            .getOrElse { error ->
                Log.w("TranscriptionRepo", "获取后端总结模板失败，创建任务时不传模板ID: ${error.message}")
                return null
            }

        if (templates.isEmpty()) {
            Log.w("TranscriptionRepo", "后端总结模板列表为空，创建任务时不传模板ID")
            return null
        }

        // Falls back to the converted backend default and then to the first template, which exists
        // because the list was checked non-empty.
        val resolved = templates.firstOrNull { it.id == currentId }
            ?: runCatching { backendApiClient.getDefaultSummaryTemplate().toPromptTemplate() }.getOrNull()
            ?: templates.first()

        if (currentId == null || resolved.id != currentId) {
            Log.w("TranscriptionRepo", "当前总结模板无效，已回退到可用模板: old=${currentId}, new=${resolved.id}")
            // Saving the fallback lets later calls resolve to the same template.
            context.dataStore.edit { prefs -> prefs[KEY_SUMMARIZE_TEMPLATE] = resolved.id.toString() }
        }

        return resolved.id
    }

    /** 获取热词词表ID（未设置时返回空字符串） */
    override suspend fun getHotWordVocabularyId(): String {
        // An unset key yields an empty string rather than null.
        return context.dataStore.data.first()[KEY_HOT_WORD_VOCABULARY] ?: ""
    }

    /** 设置热词词表ID */
    override suspend fun setHotWordVocabulary(vocabularyId: String) {
        context.dataStore.edit { preferences ->
            preferences[KEY_HOT_WORD_VOCABULARY] = vocabularyId
        }
    }

    /**
     * Creates the table on the backend first, so a failing backend call throws and leaves the
     * local list unchanged. The caller's words are passed as the fallback word list, and the new
     * id is selected before it is returned.
     */
    override suspend fun createHotWordVocabulary(name: String, words: List<String>): String {
        val created = backendApiClient.createHotwordTable(
            BackendCreateHotwordTableRequest(
                name,
                null,
                true,
                words.toBackendHotWords()
            )
        )
        val vocabularyId = created.id.toString()
        val list = getLocalVocabularyList().toMutableList()
        // Drops any entry that already has this id before adding the new one, so the local list
        // holds each id only once.
        list.removeAll { it.vocabularyId == vocabularyId }
        list.add(created.toHotWordVocabulary(fallbackWords = words))
        saveLocalVocabularyList(list)
        setHotWordVocabulary(vocabularyId)
        return vocabularyId
    }

    override suspend fun listHotWordVocabulary(): List<HotWordVocabulary> {
        // Asks the backend for the first page of at most 100 tables. On success, the saved local
        // list becomes exactly that page. On any failure, the last saved local list is returned.
        return runCatching {
            backendApiClient.getHotwordTables(page = 1, pageSize = 100).list.map { it.toHotWordVocabulary() }.also {
                saveLocalVocabularyList(it)
            }
        }.getOrElse {
            getLocalVocabularyList()
        }
    }

    // Numeric ids are backend hot word tables; other ids are looked up through the hot word service.
    suspend fun getVocabularyWords(vocabularyId: String): List<String> {
        // An id such as "42" takes the backend branch. An id such as "abc" skips it and goes to
        // the local lookup below.
        vocabularyId.toLongOrNull()?.let { backendId ->
            runCatching {
                val detail = backendApiClient.getHotwordTableDetail(backendId).toHotWordVocabulary()
                val list = getLocalVocabularyList().toMutableList()
                list.removeAll { it.vocabularyId == vocabularyId }
                list.add(detail)
                saveLocalVocabularyList(list)
                detail.getSafeWords()
            }.getOrNull()?.let { return it }
            // Reached only when the backend detail call failed. It returns the cached words for
            // this id, or an empty list if there are none.
            return getLocalVocabularyList().firstOrNull { it.vocabularyId == vocabularyId }?.getSafeWords() ?: emptyList()
        }
        val localList = getLocalVocabularyList()
        // A non-numeric id missing from the local list returns empty without querying the service.
        val cached = localList.firstOrNull { it.vocabularyId == vocabularyId } ?: return emptyList()
        if (cached.getSafeWords().isNotEmpty()) return cached.getSafeWords()
        return runCatching {
            val words = hotWordService.queryVocabulary(vocabularyId)
            // Rewrites only the matching entry's count and words, keeping the list order. If the
            // query fails, the cache is left as it was and an empty list is returned.
            saveLocalVocabularyList(localList.map { vocabulary ->
                if (vocabulary.vocabularyId == vocabularyId) vocabulary.copy(wordCount = words.size, words = words) else vocabulary
            })
            words
        }.getOrDefault(emptyList())
    }

    /*
     * Keeps the user's hot-word vocabularies as a JSON list in DataStore and keeps that local list in
     * step with the remote side. Numeric vocabulary IDs go to the backend hotword-table API and other
     * IDs go to HotWordService. Update and delete first change the remote table, then rewrite the
     * local list through the load/save helpers. Private converters turn plain word lists into backend
     * hot words and backend tables back into local vocabularies.
     */
    /**
     * Returns false only when the ID is not in the local list. For a numeric ID it updates the
     * backend table, marks it as default and replaces the local entry. For any other ID it creates
     * a new vocabulary from the name and words.
     */
    suspend fun updateVocabularyWords(vocabularyId: String, newName: String, words: List<String>): Boolean {
        val existingList = getLocalVocabularyList()
        existingList.find { it.vocabularyId == vocabularyId } ?: return false
        vocabularyId.toLongOrNull()?.let { backendId ->
            val request = BackendCreateHotwordTableRequest(newName, null, true, words.toBackendHotWords())
            val table = backendApiClient.updateHotwordTable(backendId, request)
            backendApiClient.setHotwordTableAsDefault(backendId)
            val newList = existingList.map {
                // The words passed in are the fallback if the response has no hot words.
                if (it.vocabularyId == vocabularyId) table.toHotWordVocabulary(words) else it
            }
            saveLocalVocabularyList(newList)
            return true
        }

        // 非后端 ID：按新名称和词表重新创建
        createHotWordVocabulary(newName, words)
        return true
    }

    // ==================== 热词表管理 (CRUD闭环) ====================
    
    override suspend fun deleteHotWordVocabulary(vocabularyId: String) {
        // 1. 删除远端热词表（旧版接口失败时忽略）
        val backendId = vocabularyId.toLongOrNull()
        // An exception from the backend delete is not caught, so it propagates and the local entry
        // stays.
        if (backendId != null) {
            backendApiClient.deleteHotwordTable(backendId)
        } else {
            // Failures from the legacy service are swallowed so the local entry is still removed.
            runCatching {
                hotWordService.deleteVocabulary(vocabularyId)
            }
        }

        // 2. 删除本地存储
        val currentList = getLocalVocabularyList().toMutableList()
        currentList.removeAll { it.vocabularyId == vocabularyId }
        saveLocalVocabularyList(currentList)

        // 3. 如果删除了当前选中的热词表，清除主设置
        val currentSelectedId = getHotWordVocabularyId()
        // Reset the selection so it no longer points at a vocabulary that was just removed.
        if (currentSelectedId == vocabularyId) {
            setHotWordVocabulary("")
        }
    }

    // ==================== Local Storage Helpers ====================

    private suspend fun getLocalVocabularyList(): List<HotWordVocabulary> {
        val prefs = context.dataStore.data.first()
        val storedValue = prefs[KEY_HOT_WORD_VOCABULARIES] ?: ""
        if (storedValue.isBlank()) {
            return emptyList()
        }
        // Any parse error yields an empty list. Gson can leave words null despite the Kotlin type,
        // so null word lists are replaced with empty lists.
        return runCatching {
            val type = object : TypeToken<List<HotWordVocabulary>>() {}.type
            val list: List<HotWordVocabulary> = gson.fromJson(storedValue, type)
            val normalizedList = list.map { vocabulary ->
                if (vocabulary.words == null) vocabulary.copy(words = emptyList()) else vocabulary
            }
            // Written back only when some entry had null words, so later reads find normalized
            // data and skip the rewrite.
            if (normalizedList.any { it.words.isNullOrEmpty() } && list.any { it.words == null }) {
                saveLocalVocabularyList(normalizedList)
            }
            normalizedList
        }.getOrDefault(emptyList())
    }

    private suspend fun saveLocalVocabularyList(list: List<HotWordVocabulary>) {
        val storedValue = gson.toJson(list)
        context.dataStore.edit { prefs ->
            prefs[KEY_HOT_WORD_VOCABULARIES] = storedValue
        }
    }

    /**
     * Example: ["  你好 ", "hi", "hi", ""] becomes 你好 tagged "zh" and hi tagged "en", each with
     * weight 5. At most 500 words are kept, counted after trimming and dedup. A word counts as
     * "zh" if any character is in the CJK Unified Ideographs block.
     */
    private fun List<String>.toBackendHotWords(): List<BackendHotWord> =
        map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .take(500)
            .map { word -> BackendHotWord(word, 5, if (word.any { it.code in 0x4E00..0x9FFF }) "zh" else "en") }

    private fun BackendHotwordTable.toHotWordVocabulary(fallbackWords: List<String> = emptyList()): HotWordVocabulary {
        // Null or empty hot words from the server fall back to the caller's words. The server
        // count wins over the list size when it is present.
        val resolvedWords = hotWords?.map { it.text }.orEmpty().ifEmpty { fallbackWords }
        return HotWordVocabulary(
            vocabularyId = id.toString(),
            name = name,
            targetModel = "volcengine_doubao_2_0",
            wordCount = hotWordCount ?: resolvedWords.size,
            words = resolvedWords,
            isDefault = isDefault == 1
        )
    }

    /*
     * Builds the model and language choice lists, trims and previews strings, maps segment entities
     * to domain segments and turns summary template ids into raw names; prepareTranscription and
     * syncBackendTranscribeTask run their blocks under the account. getModelOptions is the one call
     * that waits on something itself: a bounded availability check that decides which models are
     * offered.
     */
    override suspend fun getModelOptions(): List<ModelOption> {
        // The company model is only offered when its availability check answers within 3 s.
        val companyAvailable = try {
            // withTimeoutOrNull gives null after 3000 ms instead of throwing, and the elvis turns
            // that null into false.
            withTimeoutOrNull(3000L) {
                isCompanyAvailable()
            } ?: false
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the calling coroutine is not swallowed as a plain
            // "unavailable" result by the Exception branch below.
            throw e
        } catch (e: Exception) {
            // Any other failure of companyAvailable() counts as unavailable, so the option list is
            // still returned.
            false
        }

        // Only the code, name and description of each configured option are copied into
        // ModelOption, in the order AsrConfig returns them.
        return AsrConfig.modelOptions(companyAvailable).map {
            ModelOption(it.code, it.name, it.description)
        }
    }

    override fun getLanguageOptions(): List<LanguageOption> {
        return AsrConfig.SUPPORTED_LANGUAGES.map {
            LanguageOption(it.code, it.name, it.description)
        }
    }

    /**
     * Trims each candidate and returns the first that is still non-blank, already trimmed. For
     * example, (null, "  ", " a ") gives "a". Returns null when every value is null or blank, or
     * when no values are passed.
     */
    private fun firstNonBlank(vararg values: String?): String? {
        values.forEach { raw ->
            val value = raw?.trim()
            if (!value.isNullOrBlank()) return value
        }
        return null
    }

    /**
     * Null or blank input gives "". Line breaks become spaces so the preview stays on one log
     * line. Text longer than maxLength is cut and gets the "...(truncated)" marker, so a
     * 1500-character string becomes its first 1000 characters plus the marker.
     */
    private fun String?.previewForLog(maxLength: Int = 1000): String {
        if (this == null || this.isBlank()) return ""
        val compact = this.replace('\n', ' ').replace('\r', ' ')
        return if (compact.length > maxLength) compact.take(maxLength) + "...(truncated)" else compact
    }

    /**
     * A field-for-field copy with no conversion; the id and fileId are passed through as they are.
     */
    internal fun TranscriptionSegmentEntity.toDomain(): TranscriptionSegment = TranscriptionSegment(
        id = id,
        fileId = fileId,
        speaker = speaker,
        startTime = startTime,
        endTime = endTime,
        content = content,
        emotion = emotion
    )

    /**
     * Unknown ids fall back to "meeting", the same as id 1, so for example 9L maps to "meeting"
     * rather than failing.
     */
    private fun getTemplateRawName(templateId: Long): String = when (templateId) {
        1L -> "meeting"
        2L -> "interview"
        3L -> "discussion"
        SUMMARY_TEMPLATE_COMPREHENSIVE_MEETING -> "comprehensive_meeting"
        else -> "meeting"
    }

    override suspend fun prepareTranscription(fileId: Long, selectedAsrModel: String?): Long =
        withRecordingAccount(fileId, claimOrphan = true, recoverPreSessionLegacy = true) {
            prepareTranscriptionBlock(fileId, selectedAsrModel)
        }

    override suspend fun syncBackendTranscribeTask(taskId: Long): Long? =
        withCurrentAccount { SyncBackendTranscribeTaskLambda(this, taskId).invoke() }
}

// Single DataStore instance for the ASR settings
internal val Context.dataStore: DataStore<androidx.datastore.preferences.core.Preferences>
    by preferencesDataStore(name = "asr_settings")

/** 进度事件流：Pair(recordId, stage) */
val asrProgressFlow = MutableSharedFlow<Pair<Long, String>>(extraBufferCapacity = 1)

/** 后端 BackendSummaryTemplate → App PromptTemplate 映射 */
internal fun BackendSummaryTemplate.toPromptTemplate(): PromptTemplate = PromptTemplate(
    id = id,
    name = name,
    content = prompt,
    isDefault = isDefault == 1,
    description = description,
    templateType = TemplateType.fromString(templateType),
    sourceTemplateId = sourceTemplateId,
    promptFormat = promptFormat ?: "markdown",
    sortOrder = sortOrder
)
