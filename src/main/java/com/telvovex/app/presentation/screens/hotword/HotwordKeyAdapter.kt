package com.telvovex.app.presentation.screens.hotword

import com.telvovex.app.data.backend.BackendHotwordTable

class HotwordKeyAdapter(
    private val key: (BackendHotwordTable) -> Any,
    private val items: List<BackendHotwordTable>,
) : (Int) -> Any {
    /** Resolves the stable item key for the hotword table at this index. */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
