/*
 * Shows HotwordViewModel's tables under a top bar with back and create actions. A lifecycle
 * observer reloads the tables on every resume, and any error is passed to
 * HotwordErrorSnackbarEffect. The body picks one of three views: a spinner, an empty-list hint, or
 * a LazyColumn whose content HotwordTableList builds from the state and the view model.
 */
package com.telvovex.app.presentation.screens.hotword

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telvovex.app.presentation.localization.AppText

/**
 * The user's hotword tables, with a create action in the top bar. The list is loaded each time the
 * screen resumes, so a table saved in the editor shows on return; errors are shown as a snackbar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HotwordManageScreen(
    onBackClick: () -> Unit,
    onCreateClick: () -> Unit,
    onEditClick: (Long) -> Unit,
    viewModel: HotwordViewModel = hiltViewModel()
) {
    val uiState = viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Unlike HomeScreen, this effect is keyed only on the lifecycle owner. A LifecycleRegistry
    // replays ON_RESUME to an observer added while already resumed, so the first load also comes
    // from here.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.loadTables()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    val error = uiState.value.error
    // The LaunchedEffect exists only while an error is set. When the error turns null, the effect
    // leaves composition and its coroutine is cancelled. It runs again for each new error value.
    if (error != null) {
        // The helper is invoked with this effect's coroutine scope, so its work ends if the effect
        // is cancelled.
        LaunchedEffect(error) { HotwordErrorSnackbarEffect(snackbarHostState, error, viewModel).invoke(this) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { HotwordManageTitle() },
                navigationIcon = { HotwordBackButton(onBackClick).invoke() },
                actions = { with(HotwordCreateAction(onCreateClick)) { invoke() } }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            when {
                // The spinner shows only when there is nothing to display yet. A reload while
                // tables are already present keeps the list on screen.
                uiState.value.isLoading && uiState.value.tables.isEmpty() ->
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                // This case is reached only with an empty list that is not loading.
                uiState.value.tables.isEmpty() ->
                    AppText(
                        "暂无热词表，点击右上角 + 新增",
                        modifier = Modifier.align(Alignment.Center),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(vertical = 8.dp),
                    content = HotwordTableList(uiState, onEditClick, viewModel)
                )
            }
        }
    }
}
