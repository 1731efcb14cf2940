/*
 * Fills one LazyList in a fixed order: a header item, one item per transcription segment from
 * uiState, a 16.dp spacer and a footer. All segment items share editing state held in MutableState
 * fields. editingSegmentId marks the single segment in text-edit mode and editingContent holds its
 * draft. The speaker fields feed the speaker-edit dialog. Callbacks are small action objects built
 * for each segment, so each one acts on its own segment.
 */
package com.telvovex.app.presentation.screens.detail

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovex.app.domain.model.TranscriptionSegment

/**
 * 转写分段 LazyList 内容渲染器。
 * 负责把 Header/Segments/Footer 内容注册到同一个 LazyList 中。
 */
internal class RecordingDetailLazyContent(
    private val viewModel: RecordingDetailViewModel,
    private val context: Context,
    private val uiState: State<DetailUiState>,
    private val editingContent: MutableState<String>,
    private val editingSegmentId: MutableState<Long?>,
    private val editingSegment: MutableState<TranscriptionSegment?>,
    private val editingSpeaker: MutableState<String>,
    private val editingSpeakerNewName: MutableState<String>,
    private val showSpeakerEditDialog: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Header 作为第一项固定渲染。
        scope.item {
            RecordingHeaderItem(viewModel, context)
        }

        // Keying by segment id keeps item state tied to its segment when the list changes; ids
        // must be unique, or LazyList throws on duplicate keys.
        scope.items(
            items = uiState.value.transcriptionSegments,
            key = { it.id }
        ) { segment ->
            // 记录当前 item 是否处于编辑态。
            val isEditingSegment = editingSegmentId.value == segment.id
            // Every item gets the same shared draft, and isEditing tells it whether that draft
            // belongs to it: with editingSegmentId 7, only segment 7 has isEditing true.
            val editingText = editingContent.value
            val onEditingTextChange = EditingContentSetter(editingContent)
            // Save and begin-edit actions capture this segment, so they act on the right one even
            // though the editing state is shared.
            val onSaveEdit = SaveSegmentEdit(
                segment = segment,
                viewModel = viewModel,
                editingContent = editingContent,
                editingSegmentId = editingSegmentId
            )
            val onCancelEdit = CancelSegmentEdit(editingSegmentId, editingContent)
            val onSegmentAction = SeekToSegment(viewModel, segment)
            val onEditSpeaker = BeginSpeakerEdit(
                segment = segment,
                editingSegment = editingSegment,
                editingSpeaker = editingSpeaker,
                editingSpeakerNewName = editingSpeakerNewName,
                showSpeakerEditDialog = showSpeakerEditDialog
            )
            val onEditText = BeginSegmentEdit(
                segment = segment,
                editingSegmentId = editingSegmentId,
                editingContent = editingContent
            )

            // currentPosition and isPlaying are read for every item so that each segment can
            // reflect playback.
            TranscriptionSegmentItem(
                segment = segment,
                isEditing = isEditingSegment,
                editingContent = editingText,
                onEditingContentChange = onEditingTextChange,
                onSaveEdit = onSaveEdit,
                onCancelEdit = onCancelEdit,
                onConfirm = onSegmentAction,
                onEditSpeaker = onEditSpeaker,
                onEditText = onEditText,
                currentPosition = uiState.value.currentPosition,
                isPlaying = uiState.value.isPlaying
            )
        }

        // Gap between the last segment and the footer.
        scope.item {
            Spacer(modifier = Modifier.height(16.dp))
        }

        scope.item {
            RecordingFooterItem(uiState)
        }
    }
}
