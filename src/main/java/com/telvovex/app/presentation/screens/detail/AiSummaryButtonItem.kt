/*
 * Shows a full-width outlined button in a lazy list item only when the view model returns
 * non-blank transcription text for an AI summary. Tapping it passes that text and the given
 * context to launchAISummaryIntent. The text is recomputed whenever uiState changes and triggers
 * recomposition.
 */
package com.telvovex.app.presentation.screens.detail

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * AI总结按钮项目
 */
@Composable
fun LazyItemScope.AiSummaryButtonItem(viewModel: RecordingDetailViewModel, context: Context) {
    // Read with the state, so that the button shows once the segments load after the recording.
    val aiText = viewModel.uiState.collectAsState().value.let { viewModel.getTranscriptionForAISummary() }
    // Blank or empty text emits no button at all.
    if (aiText.isNotBlank()) {
        OutlinedButton(
            onClick = {
                launchAISummaryIntent(context, aiText)
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The button's content comes from RecordingDetailScreenLambda15, laid out in the
                // row with 8 dp gaps.
                with(RecordingDetailScreenLambda15) { invoke() }
            }
        }
    }
}
