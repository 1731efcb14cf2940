/*
 * Saves one segment with a new speaker through the repository; on any exception it logs and puts
 * an error message in the UI state rather than rethrowing.
 */
package com.telvovex.app.presentation.screens.detail

import android.util.Log

import com.telvovex.app.domain.model.TranscriptionSegment

private const val TAG = "RecordingDetailVM"

suspend fun singleSpeakerUpdate(viewModel: RecordingDetailViewModel, segment: TranscriptionSegment, newSpeaker: String) {
    try {
        val updated = segment.copy(speaker = newSpeaker)
        viewModel.transcriptionRepository.updateSegment(updated)
        Log.d(TAG, "单条发言者更新: id=${segment.id}, ${segment.speaker} → $newSpeaker")
    } catch (e: Exception) {
        Log.e(TAG, "更新发言者失败: ${e.message}")
        viewModel._uiState.value = viewModel._uiState.value.copy(error = "保存失败: ${e.message}")
    }
}
