package com.telvovex.app.presentation.screens.hotword

import com.telvovex.app.data.backend.BackendHotwordTable

internal class HotwordEditClick(
    private val onEditClick: (Long) -> Unit,
    private val table: BackendHotwordTable,
) : Function0<Unit> {
    /** Opens the editor for the selected hotword table. */
    override fun invoke() {
        // The id comes from the table captured when the row was composed.
        onEditClick(table.id)
    }
}
