package com.telvovex.app.presentation.screens.detail

import android.util.Log

import kotlinx.coroutines.delay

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
        // No wait after the final attempt: 39 gaps of 30 seconds, about 19.5 minutes.
        if (attempt < 39) {
            delay(30_000)
        }
    }
    Log.w(TAG, "Auto-summary sync timed out: taskId=$syncTaskId")
    // Success does not stop the loop; these are cleared only after all 40 attempts.
    viewModel.backendSummarySyncJob = null
    viewModel.backendSummaryTaskId = null
}
