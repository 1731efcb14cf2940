package com.telvovex.app.presentation.screens.hotword

import com.telvovex.app.data.backend.BackendHotwordTable

internal class HotwordSetDefaultClick(
    private val viewModel: HotwordViewModel,
    private val table: BackendHotwordTable,
) : Function0<Unit> {
    /** Marks the selected hotword table as default through the view model. */
    override fun invoke() {
        // Passes only this id, so clearing any previous default is left to the view model.
        viewModel.setDefault(table.id)
    }
}
