package com.telvovex.app.presentation.screens.detail

import com.telvovex.app.data.repository.ModelOption

/** Keys a template-choice list entry by [key] (its option `code`). */
internal class ItemKeyLookup(
    private val key: (ModelOption) -> Any,
    private val items: List<ModelOption>,
) : (Int) -> Any {
    /**
     * `i` must be below `items.size`, or the list lookup throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
