/*
 * Renders InvisibleAiMarker in a lazy list item, using the recording's last update time from
 * uiState.
 */
package com.telvovex.app.presentation.screens.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * 隐形AI标记项目
 */
@Composable
fun LazyItemScope.InvisibleAiMarkerItem(uiState: State<DetailUiState>) {
    // 获取录音文件的最后更新时间戳
    val recordingFile = uiState.value.recordingFile
    // Passes 0 when no recording file is loaded.
    val updatedAt = recordingFile?.updatedAt ?: 0L

    // 隐形AI标记
    InvisibleAiMarker(updatedAt)
}
