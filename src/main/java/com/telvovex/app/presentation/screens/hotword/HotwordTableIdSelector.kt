package com.telvovex.app.presentation.screens.hotword

import com.telvovex.app.data.backend.BackendHotwordTable

/**
 * Ids must be unique in the list, because LazyColumn throws on duplicate keys.
 */
internal object HotwordTableIdSelector : Function1<BackendHotwordTable, Any> {
    /** Uses the table id as a stable lazy list key. */
    override fun invoke(backendHotwordTable: BackendHotwordTable): Any = backendHotwordTable.id
}
