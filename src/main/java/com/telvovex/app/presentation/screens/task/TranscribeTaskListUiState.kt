package com.telvovex.app.presentation.screens.task

import com.telvovex.app.data.backend.BackendTaskResponse

/**
 * 转录任务列表UI状态
 */
data class TranscribeTaskListUiState(
    val tasks: List<BackendTaskResponse> = emptyList(),
    val currentPage: Int = 1,
    val totalPages: Int = 0,
    val remainingMinutes: Int? = null,
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val error: String? = null
)
