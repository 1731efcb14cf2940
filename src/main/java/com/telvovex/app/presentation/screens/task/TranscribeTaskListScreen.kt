package com.telvovex.app.presentation.screens.task

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import com.telvovex.app.presentation.localization.AppText

/**
 * The account's transcription tasks under a card of the remaining minutes; more pages load as the
 * list is scrolled to its end, the top bar refreshes, and a tap hands the task id to [onTaskClick].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TranscribeTaskListScreen(
    onBackClick: () -> Unit,
    onTaskClick: (Long) -> Unit,
    viewModel: TranscribeTaskListViewModel = hiltViewModel()
) {
    val uiState = viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }

    LaunchedEffect(Unit) { LoadTasksAction(viewModel).invoke() }
    val error = uiState.value.error
    LaunchedEffect(error) {
        if (error != null) showErrorSnackbar(snackbarHostState, error, viewModel)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { AppText("转写记录") },
                navigationIcon = { TopBarBackButton(onBackClick)() },
                actions = { with(TopBarRefreshAction(viewModel)) { invoke() } }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            LazyColumn(modifier = Modifier.fillMaxSize(), content = TaskListContent(uiState, onTaskClick, viewModel))
            when {
                uiState.value.isLoading && uiState.value.tasks.isEmpty() ->
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                uiState.value.tasks.isEmpty() ->
                    AppText("暂无转写任务", modifier = Modifier.align(Alignment.Center), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
