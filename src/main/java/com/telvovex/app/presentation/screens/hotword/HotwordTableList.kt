/*
 * Fills a lazy list with one row per hotword table from the current UI state, keyed by each
 * table's id with a null content type, and draws each row through HotwordItemContent.
 */
package com.telvovex.app.presentation.screens.hotword

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State

internal class HotwordTableList(
    private val uiState: State<HotwordUiState>,
    private val onEditClick: (Long) -> Unit,
    private val viewModel: HotwordViewModel,
) : Function1<LazyListScope, Unit> {
    /** Registers hotword table list items in the lazy list. */
    override fun invoke(lazyListScope: LazyListScope) {
        // Reading the list once means the count, the keys and the row content all index the same
        // list even if uiState changes later.
        val items = uiState.value.tables
        lazyListScope.items(
            count = items.size,
            key = HotwordKeyAdapter(HotwordTableIdSelector, items),
            contentType = HotwordContentTypeAdapter(HotwordDefaultContentType, items),
            itemContent = { index ->
                with(
                    HotwordItemContent(
                        items = items,
                        uiState = uiState,
                        onEditClick = onEditClick,
                        viewModel = viewModel,
                    ),
                ) { invoke(index) }
            },
        )
    }
}
