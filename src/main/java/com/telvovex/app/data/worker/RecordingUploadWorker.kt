/*
 * Schedules and runs background uploads of one recording file for one owner through WorkManager.
 * enqueue builds the request with buildRequest under the unique name from workName, so while a job
 * for that owner and file is unfinished, later enqueues are ignored. WorkManager later runs
 * doWork, which reads both ids back from the input data and hands the upload to the repository
 * inside a foreground progress notification. Each run ends as success, a retry with exponential
 * backoff, or a failure that carries an error message.
 */
package com.telvovex.app.data.worker

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RecordingUploadWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        val ownerId = inputData.getLong(KEY_OWNER_USER_ID, -1L)
        val fileId = inputData.getLong(KEY_FILE_ID, -1L)
        // A missing key reads as -1, and ids must be positive as buildRequest requires; bad input
        // fails at once because retrying would read the same data.
        if (ownerId <= 0L || fileId <= 0L) return Result.failure()

        val repository = TranscriptionWorkerFactory.getTranscriptionRepository(applicationContext)
        return try {
            UploadForegroundNotification.withProgress(this, fileId) {
                if (repository.uploadRecordingForOwner(fileId, ownerId)) {
                    Result.success()
                } else if (runAttemptCount < MAX_ATTEMPTS) {
                    Result.retry()
                } else {
                    Result.failure()
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Only errors that UploadRetryPolicy accepts are retried, under the same attempt cap;
            // any other error fails at once and keeps its message, or the fallback text when the
            // message is null.
            if (UploadRetryPolicy.canRetry(error) && runAttemptCount < MAX_ATTEMPTS) {
                Result.retry()
            } else {
                Result.failure(
                    Data.Builder()
                        .putString(KEY_ERROR_MESSAGE, error.message ?: "上传失败")
                        .build()
                )
            }
        }
    }

    companion object {
        private const val KEY_OWNER_USER_ID = "owner_user_id"
        private const val KEY_FILE_ID = "file_id"
        private const val KEY_ERROR_MESSAGE = "error"
        private const val MAX_ATTEMPTS = 20
        const val TAG = "recording_upload"

        internal fun workName(owner: Long, fileId: Long): String {
            return "recording_upload_${owner}_$fileId"
        }

        internal fun buildRequest(
            owner: Long,
            fileId: Long,
            allowMobile: Boolean,
            delayMs: Long
        ): OneTimeWorkRequest {
            // Throws IllegalArgumentException before anything is queued.
            require(owner > 0L && fileId > 0L && delayMs >= 0L)
            val input = Data.Builder()
                .putLong(KEY_OWNER_USER_ID, owner)
                .putLong(KEY_FILE_ID, fileId)
                .build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(
                    if (allowMobile) NetworkType.CONNECTED else NetworkType.UNMETERED
                )
                .build()
            return OneTimeWorkRequestBuilder<RecordingUploadWorker>()
                .setInputData(input)
                .setConstraints(constraints)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag(TAG)
                .build()
        }

        suspend fun enqueue(
            context: Context,
            owner: Long,
            fileId: Long,
            allowMobile: Boolean,
            delayMs: Long
        ) {
            // get() blocks until WorkManager has recorded the enqueue and throws if that fails, so
            // it runs on the IO dispatcher.
            withContext(Dispatchers.IO) {
                WorkManager.getInstance(context)
                    .enqueueUniqueWork(
                        workName(owner, fileId),
                        ExistingWorkPolicy.KEEP,
                        buildRequest(owner, fileId, allowMobile, delayMs)
                    )
                    .result
                    .get()
            }
        }
    }
}
