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
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.telvovex.app.data.backend.BackendAccountChangedException
import com.telvovex.app.data.backend.BackendAccountContext
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.local.datastore.DevicePreferences
import com.telvovex.app.data.local.db.dao.DeviceInfoDao
import com.telvovex.app.data.local.db.dao.PairedDeviceDao
import com.telvovex.app.data.local.db.dao.RecordingFilesDao
import com.telvovex.app.data.local.db.dao.TranscriptionSegmentsDao
import com.telvovex.app.data.network.AsrService
import com.telvovex.app.data.network.FileUploadCheckpointStore
import com.telvovex.app.data.network.HotWordService
import com.telvovex.app.data.network.OssMultipartUploader
import com.telvovex.app.data.network.OssUploadService
import com.telvovex.app.data.network.VolcEngineAsrService
import com.telvovex.app.data.utils.NetworkUtils
import com.telvovex.app.domain.model.PromptTemplate
import com.telvovex.app.domain.repository.ITranscriptionRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

@Singleton
class TranscriptionRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val transcriptionSegmentsDao: TranscriptionSegmentsDao,
    private val recordingFilesDao: RecordingFilesDao,
    private val pairedDeviceDao: PairedDeviceDao,
    private val deviceInfoDao: DeviceInfoDao,
    private val backendApiClient: BackendApiClient,
    private val ossUploadService: OssUploadService,
    private val asrService: AsrService,
    private val devicePreferences: DevicePreferences,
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
            PromptTemplate(id = 1, name = "会议", prompt = "", isBuiltIn = true),
            PromptTemplate(id = 2, name = "访谈", prompt = "", isBuiltIn = true),
            PromptTemplate(id = 3, name = "讨论摘要", prompt = "", isBuiltIn = true),
            PromptTemplate(id = 4, name = "会议全面总结专家", prompt = "", isBuiltIn = true)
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

    private val backendTaskSyncMutex = Mutex()
    /**
     * Concurrent maps and sets let coroutines on different threads update per-id entries without
     * an outer lock.
     */
    private val summaryEpochs = ConcurrentHashMap<Long, Long>()
    /**
     * Holds one Mutex per id, so work on different ids does not serialize.
     */
    private val summaryLocks = ConcurrentHashMap<Long, Mutex>()
    private val activeSummaryGenerations = ConcurrentHashMap.newKeySet<Long>()
    private val uploadLocks = ConcurrentHashMap<Long, Mutex>()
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

}
