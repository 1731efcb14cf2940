package com.telvovex.app.presentation.screens.detail

import android.util.Log

import com.telvovex.app.domain.model.SummaryStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

private const val TAG = "RecordingDetailVM"

// Polls the backend summary task up to 40 times, 30 seconds apart
suspend fun autoSummarySync(viewModel: RecordingDetailViewModel, syncTaskId: Long) {
    repeat(40) { attempt ->
        val result = runCatching {
            viewModel.transcriptionRepository.syncBackendSummaryTask(syncTaskId)
        }
        result.onFailure { error ->
            Log.w(TAG, "Auto-summary sync failed: taskId=$syncTaskId, error=${error.message}")
        }
        // A successful sync call does not mean the summary is done: polling stops once the
        // recording's summary leaves PROCESSING, as in the view model's own poller.
        val currentRecording = viewModel.recordingRepository.getRecordingById(viewModel.currentFileId).first()
        if (currentRecording?.summaryStatus != SummaryStatus.PROCESSING) {
            viewModel.backendSummarySyncJob = null
            viewModel.backendSummaryTaskId = null
            return
        }
        // No wait after the final attempt: 39 gaps of 30 seconds, about 19.5 minutes.
        if (attempt < 39) {
            delay(30_000)
        }
    }
    Log.w(TAG, "Auto-summary sync timed out: taskId=$syncTaskId")
    // Reached only when the summary stayed PROCESSING; clears the job state after all 40 attempts.
    viewModel.backendSummarySyncJob = null
    viewModel.backendSummaryTaskId = null
}
