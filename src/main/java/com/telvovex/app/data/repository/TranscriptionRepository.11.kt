/*
 * Polls the backend for a transcription task's summary, turns a finished task into a local
 * transcription record, and then syncs summary state for that recording. pollBackendSummaryTask
 * checks the task repeatedly until summaryStatus is 2 or 3, pushing progress text to
 * asrProgressFlow between checks. saveBackendTaskToLocal parses the transcribe result, picks a
 * title and stores a TranscribeResult against the newest entity read from RecordingFilesDao. Only
 * a successful save goes on to syncSummaryState, which uses summaryLocks so that overlapping syncs
 * for one file collapse into one.
 */
package com.telvovex.app.data.repository

import android.util.Log
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.backend.BackendTaskParser
import com.telvovex.app.data.backend.BackendTaskResponse
import com.telvovex.app.data.local.db.dao.RecordingFilesDao
import com.telvovex.app.data.local.db.entity.RecordingFileEntity
import com.telvovex.app.data.network.TranscribeDetail
import com.telvovex.app.data.network.TranscribeResult
import com.telvovex.app.domain.repository.ITranscriptionRepository
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex

@Singleton
class TranscriptionRepository @Inject constructor(
    private val backendApiClient: BackendApiClient,
    private val recordingFilesDao: RecordingFilesDao,
) : ITranscriptionRepository {
    companion object {
        private const val TAG = "TranscriptionRepo"
        /**
         * With 40 attempts and a 30 000 ms pause after each one, the poll gives up after roughly
         * 40 × 30 s = 20 minutes plus request time.
         */
        private const val SUMMARY_POLL_INTERVAL_MS = 30_000L
        private const val SUMMARY_MAX_ATTEMPTS = 40
    }

    /**
     * Holds one Mutex per file id, created lazily by getOrPut on the first sync for that file.
     */
    private val summaryLocks = ConcurrentHashMap<Long, Mutex>()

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
                "summaryResultPreview=${previewForLog(task.summaryResult)}",
        )
    }

    private suspend fun saveBackendTaskToLocal(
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

    private suspend fun syncSummaryState(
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

}
