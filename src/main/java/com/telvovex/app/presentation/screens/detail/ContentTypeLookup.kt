package com.telvovex.app.presentation.screens.detail

import com.telvovex.app.data.repository.ModelOption

/** Reports a template-choice list entry's content type via [contentType] (always absent). */
internal class ContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<ModelOption>,
) : (Int) -> Any? {
    /**
     * Indexes `items` only to pass the element through; `i` must stay in range.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
