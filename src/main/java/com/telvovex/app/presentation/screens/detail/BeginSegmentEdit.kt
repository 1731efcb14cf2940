package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.MutableState
import com.telvovex.app.domain.model.TranscriptionSegment

/**
 * 开始片段编辑函数
 */
fun BeginSegmentEdit(
    segment: TranscriptionSegment,
    editingSegmentId: MutableState<Long?>,
    editingContent: MutableState<String>
): () -> Unit = {
    editingSegmentId.value = segment.id
    editingContent.value = segment.content
}
