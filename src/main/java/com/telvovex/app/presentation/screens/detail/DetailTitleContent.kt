/*
 * Shows the recording's display title on one line, falling back to a built-in title while no
 * recording file is loaded.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.runtime.Composable
import com.telvovex.app.presentation.localization.AppText

@Composable
internal fun DetailTitleContent(uiState: androidx.compose.runtime.State<DetailUiState>) {
    // Read once, so the title and the localize flag come from the same state snapshot.
    val currentRecordingFile = uiState.value.recordingFile
    val titleText = currentRecordingFile?.displayTitle
        ?: "\u5f55\u97f3\u8be6\u60c5"
    AppText(
        text = titleText,
        maxLines = 1,
        // Only the built-in fallback title goes through localization
        localize = currentRecordingFile == null
    )
}
