/*
 * Queues and runs background transcription submissions for one file through WorkManager. enqueue
 * packs its arguments into Data via createInputData, names the work after the file id and requires
 * a network connection; cancel rebuilds the same name to stop it. doWork reads the same keys back,
 * rejects bad ids, runs the repository's transcribeForOwner under a progress notification, and
 * maps any exception to a retry or a failure. Optional values are written as sentinels, -1 or an
 * empty string, and turned back into null when read.
 */
package com.telvovex.app.data.worker

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.telvovex.app.data.repository.BackendSubmissionUncertainException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * 转写任务后台工作者
 */
class TranscriptionWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    companion object {
        private const val TAG = "TranscriptionWorker"
        const val KEY_FILE_ID = "file_id"
        const val KEY_FILE_NAME = "file_name"
        const val KEY_RECORDING_CONTEXT = "recording_context"
        const val KEY_USER_HOTWORD_TABLE_ID = "user_hotword_table_id"
        /**
         * Written when no hotword table is given; readUserHotwordTableId treats it, and any value
         * of 0 or below, as absent.
         */
        private const val DEFAULT_HOTWORD_TABLE_ID = -1L
        const val KEY_OWNER_USER_ID = "owner_user_id"
        const val WORK_NAME_PREFIX = "transcribe_"

        fun enqueue(
            context: Context,
            fileId: Long,
            fileName: String,
            recordingContext: String? = null,
            userHotwordTableId: Long? = null,
            ownerUserId: Long
        ): String {
            // cancel builds the same name, so both must stay in step; for fileId 42 the name is
            // "transcribe_42".
            val workName = "$WORK_NAME_PREFIX$fileId"
            val inputData = createInputData(
                fileId = fileId,
                fileName = fileName,
                recordingContext = recordingContext,
                userHotwordTableId = userHotwordTableId,
                ownerUserId = ownerUserId
            )
            // The work is held back until a network connection is available.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // 使用 ExistingWorkPolicy.REPLACE：
            // 同一文件再次入队时替换旧任务
            val request = OneTimeWorkRequestBuilder<TranscriptionWorker>()
                .setInputData(inputData)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .addTag("transcription")
                .build()

            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    workName,
                    ExistingWorkPolicy.REPLACE,
                    request
                )

            Log.d(TAG, "转写任务已加入后台队列: fileId=$fileId")
            return workName
        }

        fun cancel(context: Context, fileId: Long) {
            val workName = "$WORK_NAME_PREFIX$fileId"
            WorkManager.getInstance(context).cancelUniqueWork(workName)
            Log.d(TAG, "转写任务已取消: fileId=$fileId")
        }

        internal fun createInputData(
            fileId: Long,
            fileName: String,
            recordingContext: String?,
            userHotwordTableId: Long?,
            ownerUserId: Long? = null
        ): Data {
            // Nulls become sentinels here: a missing owner is stored as -1, which makes doWork
            // fail at once, and a null context is stored as "", which doWork turns back into null
            // after trimming.
            return workDataOf(
                "$KEY_OWNER_USER_ID" to (ownerUserId ?: -1L),
                "$KEY_FILE_ID" to fileId,
                "$KEY_FILE_NAME" to fileName,
                "$KEY_RECORDING_CONTEXT" to (recordingContext ?: ""),
                "$KEY_USER_HOTWORD_TABLE_ID" to (userHotwordTableId ?: DEFAULT_HOTWORD_TABLE_ID)
            )
        }

        /**
         * Yields null for the -1 default and for 0 or negative ids, so only positive table ids
         * reach the repository.
         */
        internal fun readUserHotwordTableId(data: Data): Long? {
            return data.getLong(
                KEY_USER_HOTWORD_TABLE_ID,
                DEFAULT_HOTWORD_TABLE_ID
            ).takeIf { it > 0L }
        }
    }

    override suspend fun doWork(): Result {
        val fileId = inputData.getLong(KEY_FILE_ID, -1L)
        val recordingContext = inputData.getString(KEY_RECORDING_CONTEXT)?.trim()?.takeIf { it.isNotBlank() }
        val userHotwordTableId = readUserHotwordTableId(inputData)
        val ownerUserId = inputData.getLong(KEY_OWNER_USER_ID, -1L)

        // Bad input ends in failure rather than retry, since rerunning with the same data would
        // fail the same way; only the -1 file id is rejected, while the owner id must be positive.
        if (fileId == -1L || ownerUserId <= 0L) {
            Log.e(TAG, "无效的 fileId")
            return Result.failure()
        }

        val repository = TranscriptionWorkerFactory.getTranscriptionRepository(context)

        Log.d(TAG, "开始后台转写: fileId=$fileId")

        return try {
            // The repository call runs inside withProgress, which gets this worker and the file
            // id; any exception it throws lands in the catch blocks below.
            UploadForegroundNotification.withProgress(this, fileId) {
                repository.transcribeForOwner(
                    fileId,
                    ownerUserId,
                    recordingContext,
                    userHotwordTableId
                )
            }
            Log.d(TAG, "转写任务提交完成: fileId=$fileId")
            Result.success()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "转写任务提交失败: ${e.message}")
            // runAttemptCount starts at 0, so runs 0 through 19 may retry, giving at most 21 runs,
            // spaced by the exponential backoff from 10 seconds set in enqueue; uncertain
            // submissions always qualify, other errors only when UploadRetryPolicy.canRetry
            // accepts them.
            if (
                runAttemptCount < 20 &&
                (
                    e is BackendSubmissionUncertainException ||
                        UploadRetryPolicy.canRetry(e)
                    )
            ) {
                Result.retry()
            } else {
                // The message goes into the output data under "error", with a fallback text when
                // the exception has no message.
                Result.failure(
                    workDataOf("error" to (e.message ?: "转写失败"))
                )
            }
        }
    }
}
