/*
 * Loads pages of transcription tasks and the remaining minutes from the backend client, and
 * publishes them as one immutable UI state through a StateFlow. loadTasks replaces the list on
 * page 1 and appends to it on later pages. loadNextPage asks for the next page only when more
 * pages exist and no load is running. A generation counter lets only the latest load write its
 * result or error.
 */
package com.telvovex.app.presentation.screens.task

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telvovex.app.data.backend.BackendApiClient
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

private const val INITIAL_PAGE = 1

/**
 * 转录任务列表ViewModel
 */
@HiltViewModel
class TranscribeTaskListViewModel @Inject constructor(
    private val backendApiClient: BackendApiClient
) : ViewModel() {

    private val _uiState = MutableStateFlow(TranscribeTaskListUiState())
    val uiState: StateFlow<TranscribeTaskListUiState> = _uiState.asStateFlow()

    // Bumped on every load so results from a superseded load are dropped.
    private var loadGeneration = 0

    /**
     * 加载任务列表
     */
    fun loadTasks(page: Int = INITIAL_PAGE) {
        // Captured before launching, so any later call makes this coroutine's result stale.
        val generation = ++loadGeneration
        viewModelScope.launch {
            val isFirstPage = page == INITIAL_PAGE
            _uiState.value = _uiState.value.copy(
                isLoading = isFirstPage,
                isLoadingMore = !isFirstPage,
                error = null
            )

            try {
                // The two calls run one after the other; a failure in either goes to the catch,
                // which keeps the old tasks.
                val taskListResponse = backendApiClient.getTranscribeTasks(page, 20)
                val remainingMinutes = backendApiClient.getRemainingMinutes()
                if (generation != loadGeneration) return@launch
                // Later pages merge with the existing tasks and keep the first copy of any
                // repeated id, e.g. ids 1,2 plus 2,3 give 1,2,3.
                val updatedTasks = if (isFirstPage) {
                    taskListResponse.list
                } else {
                    (_uiState.value.tasks + taskListResponse.list).distinctBy { it.id }
                }

                _uiState.value = _uiState.value.copy(
                    tasks = updatedTasks,
                    currentPage = taskListResponse.pagination.page,
                    totalPages = taskListResponse.pagination.totalPages,
                    remainingMinutes = remainingMinutes,
                    isLoading = false,
                    isLoadingMore = false
                )
            } catch (exception: Throwable) {
                if (generation != loadGeneration) return@launch
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    isLoadingMore = false,
                    error = exception.message ?: "加载失败"
                )
            }
        }
    }

    /**
     * 加载下一页
     */
    fun loadNextPage() {
        val nextPage = _uiState.value.currentPage + 1
        // With currentPage 2 and totalPages 2, nextPage 3 is rejected; totalPages 0, before any
        // load has finished, also blocks paging.
        if (nextPage <= _uiState.value.totalPages &&
            !_uiState.value.isLoadingMore &&
            !_uiState.value.isLoading
        ) {
            loadTasks(nextPage)
        }
    }

    /**
     * 清除错误
     */
    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }
}
