/*
 * Builds the task screen's lazy list rows from the current UI state. It adds a remaining-minutes
 * card first, then one row per task, then a spinner row while another page loads. Last comes a
 * sentinel row that asks the view model for the next page once it is composed.
 */
package com.telvovex.app.presentation.screens.task

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * `LazyListScope` builder that emits the screen's task list (header card,
 * loading-more indicator, and infinite-scroll sentinel).
 */
internal class TaskListContent(
    private val uiState: State<TranscribeTaskListUiState>,
    private val onTaskClick: (Long) -> Unit,
    private val viewModel: TranscribeTaskListViewModel
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            RemainingMinutesCard(uiState.value.remainingMinutes)
        }
        // The list is read once so the count and the key lambda index the same snapshot.
        val tasks = uiState.value.tasks
        // Keys are task ids, so ids must be unique within the list, because lazy lists reject
        // repeated keys.
        lazyColumn.items(
            count = tasks.size,
            key = { index -> tasks[index].id }
        ) { index ->
            val task = tasks[index]
            TranscribeTaskItem(task, { onTaskClick(task.id) })
        }
        if (uiState.value.isLoadingMore) {
            lazyColumn.item {
                Box(
                    modifier = Modifier.fillMaxSize().padding(16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }
        }
        // Load next page when scrolled near bottom
        if (uiState.value.currentPage < uiState.value.totalPages && !uiState.value.isLoading && !uiState.value.isLoadingMore) {
            // The sentinel row exists only while pages remain and no load is running. For example,
            // currentPage 2, totalPages 3 and both flags false add it.
            lazyColumn.item {
                // The effect keyed on Unit runs once when the row enters composition, which
                // happens as the list end is scrolled into view.
                LaunchedEffect(Unit) {
                    viewModel.loadNextPage()
                }
            }
        }
    }
}
