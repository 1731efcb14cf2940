/*
 * Immutable hotword-screen state whose defaults describe an empty, idle screen, with separate
 * flags reporting success of save, delete and set-default actions.
 */
package com.telvovex.app.presentation.screens.hotword

import com.telvovex.app.data.backend.BackendHotwordTable

data class HotwordUiState(
    val tables: List<BackendHotwordTable> = emptyList(),
    val selectedTable: BackendHotwordTable? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
    val saveSuccess: Boolean = false,
    val deleteSuccess: Boolean = false,
    val setDefaultSuccess: Boolean = false
)
