/*
 * Generates a summary for a recorded file through the backend's transcription task and keeps the
 * local recording row's summary state in step with it. summarizeImpl returns early when the
 * backend already has a result or is still working. Otherwise it claims the row with
 * beginTaskSummary and submits up to three regeneration requests, reclaiming the row through
 * resumeTaskSummary before each retry. Failures re-read the backend task before choosing between
 * marking the row failed and throwing BackendSummaryPendingException.
 */
package com.telvovex.app.data.repository

import com.telvovex.app.data.backend.BackendAccountContext
import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.backend.BackendRegenerateSummaryRequest
import com.telvovex.app.data.local.db.dao.RecordingFilesDao
import com.telvovex.app.domain.repository.ITranscriptionRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

@Singleton
class TranscriptionRepository @Inject constructor(
    private val recordingFilesDao: RecordingFilesDao,
    private val backendApiClient: BackendApiClient
) : ITranscriptionRepository {

    suspend fun summarizeImpl(fileId: Long) {
        val entity = recordingFilesDao.getRecordingById(fileId).first()
            ?: throw IllegalStateException("录音文件不存在")
        val taskId = entity.transcribeTaskId
            ?: throw IllegalStateException("该录音尚未提交转写任务")
        // The caller's coroutine context must carry a BackendAccountContext, or the !! throws
        // NullPointerException before any backend call.
        val backendUserId = coroutineContext[BackendAccountContext.Key]!!.userId

        val task = backendApiClient.getTranscribeTask(taskId)
        if (!hasFinalTranscription(task)) {
            throw IllegalStateException("转写或润色尚未完成，请稍后重试")
        }

        // Status 2 counts as finished only with a non-blank summaryResult; status 2 with a blank
        // result falls through and is resubmitted.
        if (task.summaryStatus == 2 && !task.summaryResult.isNullOrBlank()) {
            syncSummaryState(fileId, task, notify = true)
            return
        }
        if (task.summaryStatus == 1) {
            // 后端仍在处理中：同步状态后等待同一 taskId 的结果。
            syncSummaryState(fileId, task, notify = true)
            awaitPendingSummary(taskId, fileId)
            return
        }

        // The row is claimed for this task and user. Any result other than 1 aborts before a
        // request is sent.
        val began = recordingFilesDao.beginTaskSummary(
            id = fileId,
            taskId = taskId,
            backendUserId = backendUserId,
            now = System.currentTimeMillis()
        )
        if (began != 1) {
            throw IllegalStateException("转写任务已变化，请重试")
        }
        var lastError: Exception? = null
        // Each attempt that ends with a status other than 2 leaves its error in lastError and
        // loops.
        repeat(3) { attempt ->
            if (attempt > 0) {
                val resumed = recordingFilesDao.resumeTaskSummary(
                    id = fileId,
                    taskId = taskId,
                    backendUserId = backendUserId,
                    now = System.currentTimeMillis()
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
                        templateId = newTemplateId,
                        model = summaryModel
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
                    syncSummaryState(fileId, finalTask, notify = true)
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
                        expectedAttemptBackendUserId = backendUserId,
                        now = System.currentTimeMillis()
                    )
                    throw t
                }
                // The re-read status overrides the request error: 2 syncs the result, 1 waits on
                // the same task, and anything else is handled like a failed lookup.
                when (currentTask.summaryStatus) {
                    2 -> {
                        syncSummaryState(fileId, currentTask, notify = true)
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
                            expectedAttemptBackendUserId = backendUserId,
                            now = System.currentTimeMillis()
                        )
                        throw t
                    }
                }
            }
            // 重试前递增等待时间
            if (attempt < 2) {
                // Waits 1000 ms after the first attempt and 2000 ms after the second; the third
                // attempt falls straight through to the failure marking below.
                delay((attempt + 1) * 1000L)
            }
        }
        // Reached only when all three attempts ended with a status other than 2; the row is failed
        // and the last recorded error is thrown.
        recordingFilesDao.failSummaryForTask(
            id = fileId,
            taskId = taskId,
            expectedAttemptBackendUserId = backendUserId,
            now = System.currentTimeMillis()
        )
        throw lastError ?: IllegalStateException("总结失败")
    }

}
