/*
 * Builds one lazy-list row by picking the table at the row index and handing it to
 * HotwordTableListItem, together with the shared loading flag and per-row edit, delete and
 * set-default callbacks.
 */
package com.telvovex.app.presentation.screens.hotword

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.telvovex.app.data.backend.BackendHotwordTable

class HotwordItemContent(
    private val items: List<BackendHotwordTable>,
    private val uiState: State<HotwordUiState>,
    private val onEditClick: (Long) -> Unit,
    private val viewModel: HotwordViewModel,
) {
    /** Renders the hotword table item for one list row. */
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, which holds when the caller sets the row count to
        // items.size, as HotwordTableList does.
        val table = items[index]
        HotwordTableListItem(
            table,
            uiState.value.isLoading,
            HotwordEditClick(onEditClick, table),
            HotwordDeleteClick(viewModel, table),
            HotwordSetDefaultClick(viewModel, table),
        )
    }
}
