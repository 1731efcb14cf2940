package com.telvovex.app.presentation.screens.hotword

import com.telvovex.app.data.backend.BackendHotwordTable

class HotwordContentTypeAdapter(
    private val contentType: (BackendHotwordTable) -> Any?,
    private val items: List<BackendHotwordTable>,
) : (Int) -> Any? {
    /** Resolves the UI content type for the hotword table at this index. */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
