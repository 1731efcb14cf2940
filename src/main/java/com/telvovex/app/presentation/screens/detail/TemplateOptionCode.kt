package com.telvovex.app.presentation.screens.detail

import com.telvovex.app.data.repository.ModelOption

/** The stable, opaque key of a template-choice option: its `code`. */
internal object TemplateOptionCode : (ModelOption) -> Any {
    /**
     * LazyColumn rejects duplicate keys, so option codes must be unique within the list.
     */
    override fun invoke(it: ModelOption): Any = it.code
}
