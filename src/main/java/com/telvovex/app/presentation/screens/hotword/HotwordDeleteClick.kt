package com.telvovex.app.presentation.screens.hotword

import com.telvovex.app.data.backend.BackendHotwordTable

internal class HotwordDeleteClick(
    private val viewModel: HotwordViewModel,
    private val table: BackendHotwordTable,
) : Function0<Unit> {
    /** Deletes the selected hotword table through the view model. */
    override fun invoke() {
        // Deletes right away, so any confirmation must happen before this is invoked.
        viewModel.deleteTable(table.id)
    }
}
