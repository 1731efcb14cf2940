package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.MutableState
import com.telvovex.app.domain.model.TranscriptionSegment

/**
 * 保存片段编辑函数
 */
fun SaveSegmentEdit(
    segment: TranscriptionSegment,
    viewModel: RecordingDetailViewModel,
    editingContent: MutableState<String>,
    editingSegmentId: MutableState<Long?>
): () -> Unit = {
    val updatedSegment = segment.copy(content = editingContent.value)
    viewModel.updateTranscriptionSegment(updatedSegment)
    editingSegmentId.value = null
    editingContent.value = ""
}
