package com.telvovex.app.data.worker

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import com.telvovex.app.data.repository.TranscriptionRepository
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/**
 * Builds the app's workers for WorkManager (TelvoVexApplication puts it in WorkManager's
 * configuration). The workers have no injected constructor; they reach the singleton repository
 * through [getTranscriptionRepository]. Other worker classes get WorkManager's default.
 */
class TranscriptionWorkerFactory : WorkerFactory() {
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? = when (workerClassName) {
        TranscriptionWorker::class.java.name -> TranscriptionWorker(appContext, workerParameters)
        RecordingUploadWorker::class.java.name -> RecordingUploadWorker(appContext, workerParameters)
        else -> null
    }

    /** Hilt entry point to the application's TranscriptionRepository. */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface TranscriptionWorkerEntryPoint {
        fun transcriptionRepository(): TranscriptionRepository
    }

    companion object {
        /** The application's singleton TranscriptionRepository, for workers. */
        fun getTranscriptionRepository(context: Context): TranscriptionRepository =
            EntryPointAccessors.fromApplication(
                context.applicationContext,
                TranscriptionWorkerEntryPoint::class.java
            ).transcriptionRepository()
    }
}
