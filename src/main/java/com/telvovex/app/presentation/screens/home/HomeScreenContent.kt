/*
 * Lays out the home screen body as one column driven by HomeUiState. From top to bottom it shows
 * an optional Bluetooth sync banner, a download progress row, a device connection entry, the tab
 * row and the search bar, then either an empty-state placeholder or the recording cards. State
 * flows down from uiState, and user actions go back to HomeViewModel through small action objects
 * such as StartBleSyncAction and SearchQueryChange instead of inline lambdas. The caller owns the
 * MutableState holders for title editing and the Wi-Fi dialog, and this function only hands them
 * to those actions.
 */
package com.telvovex.app.presentation.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TabRow
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.presentation.components.RecordingFileCard
import com.telvovex.app.presentation.localization.AppText
import com.telvovex.app.presentation.viewmodel.ConnectionState

/**
 * isExpanded picks both the compact form of the connection entry and the two-column grid in place
 * of the list. listState is used only by the single-column list; the grid branch creates its own
 * default state, so list scroll position is not carried into the grid.
 */
@Composable
internal fun HomeScreenContent(
    paddingValues: PaddingValues,
    uiState: HomeUiState,
    isExpanded: Boolean,
    viewModel: HomeViewModel,
    listState: LazyListState,
    onDisconnectedClick: () -> Unit,
    onRecordingClick: (Long) -> Unit,
    titleEditingFile: MutableState<RecordingFile?>,
    editingTitle: MutableState<String>,
    showWifiTransferDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
    ) {
        // Copying the property into a local val lets the when branches smart-cast it to each
        // BleSyncState subtype so they can read subtype fields such as currentFileName.
        val bleSyncState = uiState.bleSyncState
        // Any other BleSyncState falls into the empty else branch, so no banner is drawn and the
        // column starts with the next section.
        when (bleSyncState) {
            is BleSyncState.Syncing -> {
                // While a sync runs, the banner action goes to RequestWifiTransferAction with both
                // the view model and the dialog flag, so it can start a Wi-Fi transfer request and
                // open its dialog.
                BleSyncBanner(
                    fileName = bleSyncState.currentFileName,
                    currentIndex = bleSyncState.currentFileIndex,
                    totalFiles = bleSyncState.totalFiles,
                    progress = bleSyncState.progress,
                    onAction = RequestWifiTransferAction(viewModel, showWifiTransferDialog),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
            is BleSyncState.Completed -> {
                BleSyncCompleteBanner(
                    downloadedCount = bleSyncState.downloadedCount,
                    failedCount = bleSyncState.failedCount,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
            is BleSyncState.Error -> {
                // An error banner can retry by starting the Bluetooth sync again, or dismiss
                // through the view model; it does not clear the state locally.
                BleSyncErrorBanner(
                    message = bleSyncState.message,
                    onRetry = StartBleSyncAction(viewModel),
                    onDismiss = DismissBleSyncAction(viewModel),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
            else -> {}
        }

        // This check is separate from bleSyncState, so the progress bar can appear together with a
        // sync banner.
        if (uiState.isDownloading) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            )
            AppText(
                text = "正在下载...",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 16.dp)
            )
        }

        // The entry is hidden only for Connected; every other ConnectionState shows it and passes
        // that state through so the entry can describe it.
        if (uiState.connectionState !is ConnectionState.Connected) {
            DeviceConnectionEntry(
                state = uiState.connectionState,
                onClick = onDisconnectedClick,
                compact = isExpanded,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp)
            )
        }

        // The tab indicator position comes from the enum ordinal, so TabsContent must emit its
        // tabs in RecordingTab declaration order: ALL, RECENT, TRANSCRIBED.
        TabRow(
            selectedTabIndex = uiState.selectedTab.ordinal,
            modifier = Modifier.fillMaxWidth()
        ) {
            // The trailing () calls the composable value returned by TabsContent inside the TabRow
            // scope. rememberUpdatedState refreshes the State on each recomposition, so code that
            // reads it later sees the current uiState and not the one captured at first
            // composition.
            TabsContent(rememberUpdatedState(uiState), viewModel)()
        }

        // 搜索栏
        RecordingSearchBar(
            query = uiState.searchQuery,
            onQueryChange = SearchQueryChange(viewModel),
            onSearch = SearchQueryChange(viewModel)
        )

        // The placeholder text depends on whether the query is blank. A query of only spaces
        // counts as not searching, so the mic icon and the device-sync prompt appear instead of
        // the no-match message.
        if (uiState.recordingFiles.isEmpty()) {
            val isSearching = uiState.searchQuery.isNotBlank()
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        if (isSearching) Icons.Filled.Search else Icons.Filled.Mic,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        tint = MaterialTheme.colorScheme.outlineVariant
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    AppText(
                        if (isSearching) "未找到匹配的录音文件" else "暂无录音文件",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    AppText(
                        if (isSearching) "试试其他关键词或清除搜索" else "连接录音卡设备同步录音文件",
                        color = MaterialTheme.colorScheme.outline,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The clear button only makes sense when a query is filtering the list, so it
                    // is shown only in the searching case.
                    if (isSearching) {
                        Spacer(modifier = Modifier.height(8.dp))
                        TextButton(onClick = ClearSearchAction(viewModel), content = {
                            AppText("清除搜索", style = MaterialTheme.typography.labelMedium)
                        })
                    }
                }
            }
        } else if (isExpanded) {
            // Items are keyed by id so each card keeps its identity when filtering or tab changes
            // reorder the list. Lazy layouts reject duplicate keys, so ids must be unique within
            // recordingFiles.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                content = {
                    items(uiState.recordingFiles, key = { it.id }) { file ->
                        RecordingFileCard(
                            recordingFile = file,
                            onClick = OpenRecordingAction(onRecordingClick, file),
                            onTitleLongClick = StartTitleEditAction(file, titleEditingFile, editingTitle)
                        )
                    }
                }
            )
        } else {
            // This branch wires each card the same way as the grid, so any change to the card
            // callbacks has to be made in both branches.
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = {
                    items(uiState.recordingFiles, key = { it.id }) { file ->
                        RecordingFileCard(
                            recordingFile = file,
                            onClick = OpenRecordingAction(onRecordingClick, file),
                            onTitleLongClick = StartTitleEditAction(file, titleEditingFile, editingTitle)
                        )
                    }
                }
            )
        }
    }
}
