package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.MutableState
import com.telvovex.app.domain.model.TranscriptionSegment

/**
 * 开始说话人编辑函数
 */
fun BeginSpeakerEdit(
    segment: TranscriptionSegment,
    editingSegment: MutableState<TranscriptionSegment?>,
    editingSpeaker: MutableState<String>,
    editingSpeakerNewName: MutableState<String>,
    showSpeakerEditDialog: MutableState<Boolean>
): () -> Unit = {
    editingSegment.value = segment
    editingSpeaker.value = segment.speaker
    editingSpeakerNewName.value = segment.speaker
    showSpeakerEditDialog.value = true
}
