/*
 * Detail screen state; the no-argument default means not loading, no file and no error.
 */
package com.telvovex.app.presentation.viewmodel

import com.telvovex.app.domain.model.RecordingFile

data class RecordingDetailUiState(
    val isLoading: Boolean = false,
    val recordingFile: RecordingFile? = null,
    val error: String? = null
)
